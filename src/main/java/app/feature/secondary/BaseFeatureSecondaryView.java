/*
 * Screen contract that the secondary feature presenter drives: loading indicator, caption, icon
 * tinting or hiding by id, graph toggles, stat texts with an optional colored span, the selected
 * time frame position and a cutoff time. The presenter calls most of these through withView, and
 * whenever a view is attached it uses getCutoffTime as its cutoff.
 */
package app.feature.secondary;

import app.mvp.BackgroundView;
import app.ui.tint.ColorSpec;

import java.util.List;

public interface BaseFeatureSecondaryView extends BackgroundView {
    void showLoading();

    void hideLoading();

    void setCaption(String s);

    int getSecondIconId();

    void tintFirstIcon(int iconId, String colorHex);

    int getFirstIconId();

    void tintSecondIcon(int iconId, String colorHex);

    void setBrandColors(String mainColorHex, String foregroundLineDividerColorHex);

    void setLegendVisible(boolean summaryEnabled);

    int getThirdIconId();

    void tintThirdIcon(int iconId, String colorHex);

    void setNoStatsMessage(String noStatsMessage);

    /**
     * activeToggle is 0 or 1, as set by the presenter's toggle selectors; enabled is false while
     * the presenter is disabled.
     */
    void setToggles(boolean enabled, int activeToggle, String colHexActiveBackground, String colHexActive, String colHexInactiveBackground, String colHexActiveInactive);
    void setToggleStyle(int toggleNum, String colHexActiveBackground, String colHexActive, String colHexInactiveBackground, String colHexActiveInactive);
    void setPrimaryEnabled(boolean enabled);
    void setSecondaryEnabled(boolean enabled);

    void setValueText(String s);

    void setUnitText(String s);

    void setDescription(String s);

    void clearDescription(String s);

    void setFootnote(String s);

    void setSubtitle(String s);

    void setHint(String s);

    void setHighlightedText(String s, List<ColorSpec> colorSpecs);

    void hideFirstIcon(int iconId);

    void hideSecondIcon(int iconId);

    void hideThirdIcon(int iconId);

    void setSubValueText(String s);

    long getCutoffTime();

    void setSelectedTimeFrame(int index);
}
