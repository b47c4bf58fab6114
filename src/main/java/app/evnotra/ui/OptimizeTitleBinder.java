/*
 * Stateless shared callback that puts the configured title for the OPTIMIZE feature type into the
 * fragment's title view on every apply.
 */
package app.evnotra.ui;

import com.velledex.common.config.FeatureUIConfig;

import app.mvp.Presenter;
import app.prefs.FeatureType;

public final class OptimizeTitleBinder implements Presenter.Callback2<EvnoTraView> {
    public static final OptimizeTitleBinder INSTANCE = new OptimizeTitleBinder();

    @Override
    public void apply(EvnoTraView view) {
        String str = FeatureUIConfig.getFeatureTitle(FeatureType.OPTIMIZE);
        ((EvnoTraFragment) view).titleView.setText(str);
    }
}
