/*
 * Wraps SwipeRefreshLayout so that a sideways drag is not captured as a pull-to-refresh gesture.
 * ACTION_DOWN records the starting x, and each later ACTION_MOVE compares its horizontal distance
 * from it with the system touch slop.
 */
package com.velledex.cacheengine.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    public float downX;
    public int touchSlop;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        // The slop is scaled for screen density, so the threshold stays the same physical distance
        // across devices.
        this.touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                final float xDiff = event.getX() - this.downX;

                // With a slop of 16, a move 20 pixels left or right of the down point is not
                // intercepted, while a 10 pixel move goes on to the parent's normal handling.
                if (Math.abs(xDiff) > this.touchSlop) {
                    return false;   // leave horizontal scroll events to the children
                }
                break;

            case MotionEvent.ACTION_DOWN:
                MotionEvent copy = MotionEvent.obtain(event);
                this.downX = copy.getX();
                break;
        }

        return super.onInterceptTouchEvent(event);   // handle all other events normally
    }
}
