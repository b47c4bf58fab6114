/*
 * Stateless shared callback that shows the configurable optimize sub label in the fragment's sub
 * label view, looked up by enum constant name on every apply.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.mvp.Presenter;

public final class OptimizeSubLabelBinder implements Presenter.Callback2<EvnoTraView> {
    public static final OptimizeSubLabelBinder INSTANCE = new OptimizeSubLabelBinder();

    @Override
    public void apply(EvnoTraView view) {
        String str = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeSubLabel.name());
        ((EvnoTraFragment) view).subLabelView.setText(str);
    }
}
