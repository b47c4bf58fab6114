package com.velledex.cacheengine.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places children left to right and wraps to a new row when the next child would pass the width.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Set by onMeasure to the tallest child plus margin; onLayout steps every row by this one
     * value.
     */
    public int rowHeight = 0;


    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context) {
        super(context);
    }


    @Override
    public boolean checkLayoutParams(LayoutParams params) {
        boolean result = params instanceof FlowLayoutParams;
        return result;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Default params use a margin of 1 on each axis.
        return new FlowLayoutParams(1, 1);
    }

    @Override
    public LayoutParams generateLayoutParams(LayoutParams param) {
        return new FlowLayoutParams(1, 1, param);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // As in onMeasure, a child wraps when it would pass the right padding; with width 300 and
        // padding 10, a 100-wide child at x=190 still fits and one at x=210 wraps.
        int rightBoundary = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();

        for(int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if(child.getVisibility() != View.GONE) {
                int widthPlusPadding = child.getMeasuredWidth();
                int heightPlusPadding = child.getMeasuredHeight();
                FlowLayoutParams params = (FlowLayoutParams) child.getLayoutParams();
                // The row height kept from measure is used, so the layout must follow an onMeasure
                // over the same children.
                if(x + widthPlusPadding > rightBoundary) {
                    x = getPaddingLeft();
                    y += this.rowHeight;
                }

                child.layout(x, y, x + widthPlusPadding, y + heightPlusPadding);
                x += (widthPlusPadding + params.horizontalMargin);
            }
        }
    }

    @SuppressLint("Assert")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int outerWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int outerHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int childCount = this.getChildCount();
        int x = getPaddingLeft();
        int y = 0;
        int childHeight = 0;
        int rows = 0;
        boolean fillVertically = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;
        // With AT_MOST, children may use at most the padded height; otherwise they are measured
        // with no height limit.
        int childHeightSpec = fillVertically ? MeasureSpec.makeMeasureSpec(outerHeight, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for(int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            if(child.getVisibility() != View.GONE) {
                FlowLayoutParams params = (FlowLayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(outerWidth, MeasureSpec.AT_MOST), childHeightSpec);
                int childWidth = child.getMeasuredWidth();
                // childHeight never shrinks, so every row advances by the tallest child's height,
                // as in onLayout.
                childHeight = Math.max(childHeight, child.getMeasuredHeight() + params.verticalMargin);
                // The check starts from the left padding and compares with the width up to the
                // right padding.
                if(x + childWidth > outerWidth + getPaddingLeft()) {
                    x = getPaddingLeft();
                    rows++;
                }
                x += childWidth + params.horizontalMargin;
            }
        }

        y += rows * childHeight;
        this.rowHeight = childHeight;
        // UNSPECIFIED takes the content height and AT_MOST takes the smaller of content and limit;
        // EXACTLY keeps the size inside the padding.
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            outerHeight = y + childHeight;
        } else if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            int filling = y + childHeight;
            if(filling < outerHeight) {
                outerHeight = filling;
            }
        }

        // The measured size is the inner size with the padding added back.
        this.setMeasuredDimension(outerWidth + getPaddingLeft() + getPaddingRight(), outerHeight + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Margins are fixed at creation; size comes from params when copying, otherwise it is 0 by 0.
     */
    public static class FlowLayoutParams extends LayoutParams {
        public final int horizontalMargin;
        public final int verticalMargin;

        public FlowLayoutParams(int horizontalMargin, int verticalMargin, LayoutParams params) {
            super(params);
            this.horizontalMargin = horizontalMargin;
            this.verticalMargin = verticalMargin;
        }

        public FlowLayoutParams(int horizontalMargin, int verticalMargin) {
            super(0, 0);
            this.horizontalMargin = horizontalMargin;
            this.verticalMargin = verticalMargin;
        }
    }
}
