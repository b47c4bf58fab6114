/*
 * Confirmation callback for turning secure Wi-Fi off. It writes the negated value, so
 * onToggled(true) disables Wi-Fi privacy. It then rebuilds the settings list adapter if the
 * presenter still has a view.
 */
package app.settings.feature;

import com.velledex.cacheengine.app.main.settings.SettingsActivity;

import app.ui.callbacks.ConfirmationListener;

public class SecureWifiToggleListener implements ConfirmationListener {
    public final FeaturesPresenter presenter;

    public SecureWifiToggleListener(FeaturesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override public void onToggled(boolean toggleValue) {
        FeaturesPresenter encapsulated = this.presenter;
        // Written before the view check, so the setting changes even when no list is on screen.
        encapsulated.settings.setWifiPrivacy(!toggleValue);

        FeaturesView view = (FeaturesView) (encapsulated.viewRef != null ? encapsulated.viewRef.get() : null);
        if (view != null) {
            SettingsActivity activity = (SettingsActivity) view;
            SettingsActivity.SettingsListAdapter adapter = new SettingsActivity.SettingsListAdapter(activity, (FeaturesPresenter) activity.getPresenter());
            activity.listView.setAdapter(adapter);
        }
    }
}
