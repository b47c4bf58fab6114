/*
 * Confirmation callback for turning blocking off. It writes the negated value, so onToggled(true)
 * disables blocking. It then rebuilds the settings list adapter if the presenter still has a view.
 */
package app.settings.feature;

import com.velledex.cacheengine.app.main.settings.SettingsActivity;

import app.ui.callbacks.ConfirmationListener;

public class SafeWebToggleListener implements ConfirmationListener {
    public final FeaturesPresenter presenter;

    public SafeWebToggleListener(FeaturesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override public void onToggled(boolean togglevalue) {
        FeaturesPresenter presenter = this.presenter;
        // Written before the view check, so the setting changes even when no list is on screen.
        presenter.settings.setBlockingEnabled(!togglevalue);

        FeaturesView view = (FeaturesView) (presenter.viewRef != null ? presenter.viewRef.get() : null);
        if (view != null) {
            SettingsActivity activity = (SettingsActivity) view;
            SettingsActivity.SettingsListAdapter adapter = new SettingsActivity.SettingsListAdapter(activity, (FeaturesPresenter) activity.getPresenter());
            activity.listView.setAdapter(adapter);
        }
    }

}
