/*
 * Click handler for a tooltip view that dismisses it only if its dismissOnClick flag is set at the
 * moment of the click.
 */
package tooltip.listeners;

import android.view.View;

import com.velledex.cacheengine.widget.ChromeAwareViewTooltip;

//点击时若允许则关闭工具提示。
public class TooltipClickListener implements View.OnClickListener {

    public final ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView;

    public TooltipClickListener(ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView) {
        this.tooltipView = tooltipView;
    }

    @Override
    public void onClick(View v) {
        if (tooltipView.dismissOnClick) {
            tooltipView.dismiss();
        }
    }
}
