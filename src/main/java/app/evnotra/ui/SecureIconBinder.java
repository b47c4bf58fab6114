/*
 * Callback that sets the fragment's icon to the bottom-bar secure wifi drawable, tinted with the
 * icon colour hex from the held presenter's branding config. It matches the optimize icon callback
 * except for the drawable, and it reads the colour on every apply.
 */
package app.evnotra.ui;

import app.dimens.DrawableIds;
import app.mvp.BasePresenter;
import app.mvp.Presenter;

public final class SecureIconBinder implements Presenter.Callback2<EvnoTraView> {
    public final SecureWifiPresenter secureIconModel;

    public SecureIconBinder(SecureWifiPresenter secureIconModel2) {
        secureIconModel = secureIconModel2;
    }

    @Override
    public void apply(EvnoTraView view) {
        BasePresenter<?> model = secureIconModel;
        int ic_bottom_bar_secure_wifi_black_ = DrawableIds.ic_bottom_bar_secure_wifi_black;
        String iconColorHex = model.getBrandingConfig2().getEvnoTraIconColHex();
        ((EvnoTraFragment) view).setIconAndTint(ic_bottom_bar_secure_wifi_black_, iconColorHex);
    }
}
