/*
 * Runnable holding a tooltip view whose run() dismisses it, so it can be posted for later
 * execution to close the tooltip.
 */
package tooltip.listeners;

import com.velledex.cacheengine.widget.ChromeAwareViewTooltip;

//运行时关闭工具提示。
public class TooltipDismissRunnable implements Runnable {

    public final ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView;

    public TooltipDismissRunnable(ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView) {
        this.tooltipView = tooltipView;
    }

    @Override
    public void run() {
        tooltipView.dismiss();
    }
}
