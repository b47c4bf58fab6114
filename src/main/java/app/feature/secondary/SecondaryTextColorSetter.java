/*
 * Stateless shared callback that, applied to a BaseFeatureSecondaryView, sets its last-time text
 * color to the branding config's time-frame text color; any other object makes the cast throw.
 */
package app.feature.secondary;

import com.velledex.common.config.MoboConfigInstance;

import app.mvp.Presenter;

import org.slf4j.Logger;

public final class SecondaryTextColorSetter implements Presenter.Callback2 {

    public static final SecondaryTextColorSetter INSTANCE = new SecondaryTextColorSetter();

    @Override
    public final void apply(Object obj) {
        BaseFeatureSecondaryView baseFeatureSecondaryView = (BaseFeatureSecondaryView) obj;
        Logger logger = BaseFeatureSecondaryPresenter.logger;
        baseFeatureSecondaryView.setSubtitle(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureSecondaryTimeFrameTextColHex());
    }
}
