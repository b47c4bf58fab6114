/*
 * Shows a feature's tooltip below its anchor view when clicked, after closing whatever tooltip the
 * home fragment currently tracks. The new tooltip is stored back in the fragment's tooltipView
 * field. That field is how the next click, and the fragment's onPause, find the tooltip to close
 * it.
 */
package app.home.branding;

import android.graphics.Color;
import android.view.View;

import com.velledex.cacheengine.widget.ChromeAwareViewTooltip;

import app.prefs.FeatureType;
import app.util.StringUtils;

public class FeatureTooltipClickListener implements View.OnClickListener {
    public final FeatureType feature;
    public final View anchorView;
    public final HomeFragment fragment;
    public final String text;
    public final String textColor;
    public final String backgroundColor;

    public FeatureTooltipClickListener(HomeFragment fragment, FeatureType feature, View anchorView, String text, String textColor, String backgroundColor) {
        this.fragment = fragment;
        this.feature = feature;
        this.anchorView = anchorView;
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onClick(View v) {
        HomeFragment fragment = this.fragment;
        View anchorView = this.anchorView;
        String text = this.text;
        String textColor = this.textColor;
        String backgroundColor = this.backgroundColor;

        // Closing first means a click whose text is empty just dismisses the current tooltip
        // without showing another.
        ChromeAwareViewTooltip.ChromeAwareTooltipView tooltipView = fragment.tooltipView;
        if (tooltipView != null) {
            tooltipView.close();
        }

        if (!StringUtils.isEmpty(text)) {
            ChromeAwareViewTooltip.FragmentContext tooltipContext = new ChromeAwareViewTooltip.FragmentContext(fragment);
            ChromeAwareViewTooltip viewTooltip = new ChromeAwareViewTooltip(tooltipContext, anchorView);
            viewTooltip.tooltipView.setAutoHide(true);
            // The tooltip hides itself after 4000 ms, and a tap on it also hides it.
            viewTooltip.tooltipView.setDuration(4000L);
            viewTooltip.tooltipView.setClickToHide(true);
            viewTooltip.tooltipView.setAlign(ChromeAwareViewTooltip.Align.CENTER);
            viewTooltip.tooltipView.setPosition(ChromeAwareViewTooltip.Position.BOTTOM);
            viewTooltip.tooltipView.setText(text);
            // Color.parseColor throws IllegalArgumentException for a string it can't parse, such
            // as "#12345". Both color strings must therefore be in a valid color format like
            // "#RRGGBB".
            viewTooltip.tooltipView.setTextColor(Color.parseColor(textColor));
            viewTooltip.tooltipView.setColor(Color.parseColor(backgroundColor));
            viewTooltip.tooltipView.setCorner(10);
            viewTooltip.tooltipView.setArrowWidth(15);
            viewTooltip.tooltipView.setArrowHeight(15);
            viewTooltip.tooltipView.setDistanceWithView(0);
            // show() returns the displayed tooltip view, which replaces the fragment's reference
            // so that later clicks and onPause close this one.
            fragment.tooltipView = viewTooltip.show();
        }
    }
}
