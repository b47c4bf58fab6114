/*
 * Callback that looks up a configurable string by the held enum constant's name and shows it in
 * the fragment's last-time text view. The lookup runs on every apply, so it reflects the config
 * current at that moment.
 */
package app.evnotra.ui;

import com.velledex.common.config.LocalizedTextConfig;

import app.mvp.Presenter;

public final class LocalizedTextBinder implements Presenter.Callback2<EvnoTraView> {
    public final LocalizedTextConfig.CustomizableStrings key;

    public LocalizedTextBinder(LocalizedTextConfig.CustomizableStrings key) {
        this.key = key;
    }

    @Override
    public void apply(EvnoTraView view) {
        LocalizedTextConfig.CustomizableStrings key2 = key;
        String str = LocalizedTextConfig.get(key2.name());
        ((EvnoTraFragment) view).lastTimeView.setText(str);
    }
}
