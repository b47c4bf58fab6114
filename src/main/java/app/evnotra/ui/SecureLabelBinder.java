/*
 * Stateless shared callback that shows the configurable secure main label in the fragment's main
 * label view, looked up by enum constant name on every apply.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.mvp.Presenter;

public final class SecureLabelBinder implements Presenter.Callback2<EvnoTraView> {
    public static final SecureLabelBinder INSTANCE = new SecureLabelBinder();

    @Override
    public void apply(EvnoTraView view) {
        String str = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureMainLabel.name());
        ((EvnoTraFragment) view).mainLabelView.setText(str);
    }
}
