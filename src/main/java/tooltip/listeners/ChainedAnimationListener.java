/*
 * Wraps a caller's AnimatorListener for a tooltip animation, so that the end of the animation also
 * reaches the tooltip view's chain-end hook.
 */
package tooltip.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.velledex.cacheengine.widget.ChromeAwareViewTooltip;

//动画结束时先转发给传入的监听器，再通知工具提示视图的监听器
public class ChainedAnimationListener extends AnimatorListenerAdapter {

    public final Animator.AnimatorListener listener;
    public final ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView;

    public ChainedAnimationListener(ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView,
                                   Animator.AnimatorListener listener) {
        this.tooltipView = tooltipView;
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // listener is called without a null check, so it must be non-null. chainEndListener is
        // read when the animation ends and may be null.
        listener.onAnimationEnd(animation);
        if (tooltipView.chainEndListener != null) {
            tooltipView.chainEndListener.onChainEnd(tooltipView);
        }
    }
}
