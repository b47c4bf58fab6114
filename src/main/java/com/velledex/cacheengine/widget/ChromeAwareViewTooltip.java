package com.velledex.cacheengine.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tooltip.listeners.HideAnimationListener;
import tooltip.listeners.TooltipClickListener;
import tooltip.listeners.TooltipDismissRunnable;

/**
 * A text tooltip shown over the window's content next to an anchor view: built through
 * tooltipView's setters, added by show(), closed by a click (when allowed), after its duration
 * (when auto-hide is on) or by close().
 */
public class ChromeAwareViewTooltip {

    public enum Align { START, CENTER, END }

    public enum Position { LEFT, RIGHT, TOP, BOTTOM }

    /** Where the tooltip finds its window. */
    public interface HostContext {
        Activity getActivity();
    }

    public static class TooltipContext implements HostContext {
        public final Activity activity;

        public TooltipContext(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    public static class FragmentContext implements HostContext {
        public final Fragment fragment;

        public FragmentContext(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Activity getActivity() {
            // Null while the fragment is not attached; the tooltip needs an attached fragment both
            // when it is built and in show().
            return fragment.getActivity();
        }
    }

    public interface EndListener {
        void onEnd(ChromeAwareTooltipView view);
    }

    public interface ChainEndListener {
        void onChainEnd(ChromeAwareTooltipView view);
    }

    public final HostContext context;
    public final View anchor;
    public final ChromeAwareTooltipView tooltipView;

    public ChromeAwareViewTooltip(HostContext context, View anchor) {
        this.context = context;
        this.anchor = anchor;
        // The view is built at once, so the host must already have an activity here.
        this.tooltipView = new ChromeAwareTooltipView(context.getActivity());
    }

    /** Adds the tooltip to the window's content, placed by the anchor, and returns it. */
    public ChromeAwareTooltipView show() {
        Activity activity = context.getActivity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        Rect anchorRect = new Rect();
        anchor.getGlobalVisibleRect(anchorRect);
        Rect contentRect = new Rect();
        content.getGlobalVisibleRect(contentRect);
        // Margins are measured inside the content view, so the anchor is moved into its
        // coordinates: anchor top 300 and content top 80 give 220.
        anchorRect.offset(-contentRect.left, -contentRect.top);
        // Measured unconstrained so w and h are the text's natural size, which the placement below
        // needs before the view is attached.
        tooltipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = tooltipView.getMeasuredWidth();
        int h = tooltipView.getMeasuredHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        int x;
        if (tooltipView.align == Align.START) {
            x = anchorRect.left;
        } else if (tooltipView.align == Align.END) {
            x = anchorRect.right - w;
        } else {
            // Centred: an anchor from 100 to 300 and w 120 give x = 200 - 60 = 140.
            x = anchorRect.centerX() - w / 2;
        }
        int y;
        // LEFT and RIGHT replace x, so align only affects TOP and BOTTOM; BOTTOM is what the
        // default branch places.
        switch (tooltipView.position) {
            case TOP:
                y = anchorRect.top - h - tooltipView.arrowHeight - tooltipView.distanceWithView;
                break;
            case LEFT:
                x = anchorRect.left - w - tooltipView.arrowWidth - tooltipView.distanceWithView;
                y = anchorRect.centerY() - h / 2;
                break;
            case RIGHT:
                x = anchorRect.right + tooltipView.arrowWidth + tooltipView.distanceWithView;
                y = anchorRect.centerY() - h / 2;
                break;
            default:
                y = anchorRect.bottom + tooltipView.arrowHeight + tooltipView.distanceWithView;
        }
        // Clamped to 0 so the tooltip never starts above or left of the content; the right and
        // bottom edges are not clamped.
        params.leftMargin = Math.max(0, x);
        params.topMargin = Math.max(0, y);
        content.addView(tooltipView, params);
        // With the default duration of 0 the tooltip stays until clicked or closed, even with
        // auto-hide on.
        if (tooltipView.autoHide && tooltipView.duration > 0) {
            tooltipView.handler.postDelayed(new TooltipDismissRunnable(tooltipView), tooltipView.duration);
        }
        return tooltipView;
    }

    /** The tooltip's own view: a rounded, coloured text box. */
    public static class ChromeAwareTooltipView extends TextView {
        /**
         * On the main looper, so the delayed dismissal runs on the UI thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final GradientDrawable background = new GradientDrawable();
        public boolean autoHide = true;
        public long duration;
        public boolean dismissOnClick;
        public Align align = Align.CENTER;
        public Position position = Position.TOP;
        public int arrowWidth;
        public int arrowHeight;
        public int distanceWithView;
        public EndListener endListener;
        public ChainEndListener chainEndListener;

        public ChromeAwareTooltipView(Context context) {
            super(context);
            setBackground(background);
            // Raw pixels, not scaled by screen density.
            setPadding(24, 16, 24, 16);
            setOnClickListener(new TooltipClickListener(this));
        }

        public void setAutoHide(boolean autoHide) {
            this.autoHide = autoHide;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setClickToHide(boolean clickToHide) {
            this.dismissOnClick = clickToHide;
        }

        public void setAlign(Align align) {
            this.align = align;
        }

        public void setPosition(Position position) {
            this.position = position;
        }

        public void setColor(int color) {
            background.setColor(color);
        }

        public void setCorner(int corner) {
            background.setCornerRadius(corner);
        }

        public void setArrowWidth(int arrowWidth) {
            this.arrowWidth = arrowWidth;
        }

        public void setArrowHeight(int arrowHeight) {
            this.arrowHeight = arrowHeight;
        }

        public void setDistanceWithView(int distance) {
            this.distanceWithView = distance;
        }

        /** Fades the tooltip out, then removes it. */
        public void dismiss() {
            // Cancels a pending auto-hide so it cannot start a second fade.
            handler.removeCallbacksAndMessages(null);
            animate().alpha(0f).setDuration(200).setListener(new HideAnimationListener(this) {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    super.onAnimationEnd(animation);
                    close();
                }
            });
        }

        /** Removes the tooltip at once. */
        public void close() {
            handler.removeCallbacksAndMessages(null);
            // Calling close() again does nothing more: once removed, the view has no parent.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }
    }
}
