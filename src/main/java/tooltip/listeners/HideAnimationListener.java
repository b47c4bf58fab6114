/*
 * Animator listener on a tooltip animation that reports the animation's end to the tooltip view's
 * end listener.
 */
package tooltip.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.velledex.cacheengine.widget.ChromeAwareViewTooltip;

//动画结束时通知工具提示视图的监听器
public class HideAnimationListener extends AnimatorListenerAdapter {

    public final ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView;

    public HideAnimationListener(ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView) {
        this.tooltipView = tooltipView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // endListener is read only when the animation ends, so one set after the animation started
        // is still called, and a null value is skipped.
        if (tooltipView.endListener != null) {
            tooltipView.endListener.onEnd(tooltipView);
        }
    }
}
