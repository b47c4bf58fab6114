package com.velledex.cacheengine.app.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rows of children inside the layout's padding.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    /** A child of a fixed size. */
    private static class Box extends View {
        Box(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(135, 50);
        }
    }

    @Test
    public void paddingIsAroundTheRowsAndInTheMeasuredSize() {
        Context context = RuntimeEnvironment.getApplication();
        FlowLayout layout = new FlowLayout(context);
        layout.setPadding(10, 10, 10, 10);
        Box first = new Box(context);
        Box second = new Box(context);
        layout.addView(first);
        layout.addView(second);

        // 10 + 135 + 1 + 135 = 281 fits inside 300 less the right padding of 10: one row.
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        assertEquals(300, layout.getMeasuredWidth());
        assertEquals(10 + 51 + 10, layout.getMeasuredHeight());
        assertEquals(146, second.getLeft());
        assertEquals(10, second.getTop());
    }
}
