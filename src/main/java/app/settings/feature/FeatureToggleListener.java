/*
 * Reacts to the switch of a feature row for one FeatureType. Turning off a feature that is
 * currently active doesn't change it directly: the view shows a turn-off confirmation, and that
 * confirmation's listener does the write later. Any other change writes the feature on through
 * ProxyController and, except for bonding, replaces the list adapter so the rows are rebuilt.
 * Bonding goes through setWifiBonding with a BondingToggleFilter, which may answer false and show
 * the unsupported dialog instead.
 */
package app.settings.feature;

import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.common.config.FeatureUIConfig;

import app.prefs.FeatureType;
import app.ui.callbacks.ConfirmationListener;

public class FeatureToggleListener implements ToggleListener {

    public final FeaturesPresenter presenter;
    /**
     * Fixed per instance; the switch below branches on it.
     */
    public final FeatureType feature;

    public FeatureToggleListener(FeaturesPresenter presenter, FeatureType feature) {
        this.presenter = presenter;
        this.feature = feature;
    }

    @Override public void onChanged(boolean toggleValue) {
        FeaturesPresenter enclosing = this.presenter;
        FeatureType feature = this.feature;
        FeaturesView view = null;

        // A feature with no case here is ignored, and a null feature throws NullPointerException
        // when the switch evaluates it.
        switch(feature) {
            case SECUREWIFI:
                // Ask for confirmation if the user is turning off this feature
                if (enclosing.settings.isSecureWifiActive() && !toggleValue) {
                    // If the presenter has no view, no dialog appears and nothing is written, so
                    // the feature stays on.
                    view = (FeaturesView) (enclosing.viewRef != null ? enclosing.viewRef.get() : null);
                    if (view != null) {
                        String displayName = FeatureUIConfig.getFeatureDisplayName(FeatureType.SECUREWIFI);
                        ConfirmationListener listener = new SecureWifiToggleListener(enclosing);
                        ((SettingsActivity) view).showTurnOffConfirmation(displayName, listener);
                    }
                }
                else {
                    // Reached when toggleValue is true or secure Wi-Fi is not active; either way
                    // the privacy setting is written as true.
                    enclosing.settings.setWifiPrivacy(true);
                    view = (FeaturesView) (enclosing.viewRef != null ? enclosing.viewRef.get() : null);
                    if (view != null) {
                        SettingsActivity activity = (SettingsActivity) view;
                        // The new adapter is built from the activity's own presenter, which must
                        // be a FeaturesPresenter.
                        SettingsActivity.SettingsListAdapter adapter = new SettingsActivity.SettingsListAdapter(activity, (FeaturesPresenter) activity.getPresenter());
                        activity.listView.setAdapter(adapter);
                    }
                }
                break;
            case SAFEWEB:
                // Ask for confirmation if the user is turning off this feature
                if (enclosing.settings.isBlockingActive() && !toggleValue) {
                    view = (FeaturesView) (enclosing.viewRef != null ? enclosing.viewRef.get() : null);
                    if (view != null) {
                        String displayName = FeatureUIConfig.getFeatureDisplayName(FeatureType.SAFEWEB);
                        ConfirmationListener listener = new SafeWebToggleListener(enclosing);
                        ((SettingsActivity) view).showTurnOffConfirmation(displayName, listener);
                    }
                }
                else {
                    // Same rule as for secure Wi-Fi: every case except turning off active blocking
                    // writes it as enabled.
                    enclosing.settings.setBlockingEnabled(true);

                    view = (FeaturesView) (enclosing.viewRef != null ? enclosing.viewRef.get() : null);
                    if (view != null) {
                        SettingsActivity activity = (SettingsActivity) view;
                        SettingsActivity.SettingsListAdapter adapter = new SettingsActivity.SettingsListAdapter(activity, (FeaturesPresenter) activity.getPresenter());
                        activity.listView.setAdapter(adapter);
                    }
                }
                break;
            case OPTIMIZE:
                // Ask for confirmation if the user is turning off this feature
                if (enclosing.settings.isOptimizationActive() && !toggleValue) {
                    view = (FeaturesView) (enclosing.viewRef != null ? enclosing.viewRef.get() : null);
                    if (view != null) {
                        String displayName = FeatureUIConfig.getFeatureDisplayName(FeatureType.OPTIMIZE);
                        ConfirmationListener listener = new OptimizeToggleListener(enclosing);
                        ((SettingsActivity) view).showTurnOffConfirmation(displayName, listener);
                    }
                }
                else {
                    // Same rule again: only turning off active optimization skips this write.
                    enclosing.settings.setOptimizationEnabled(true);

                    view = (FeaturesView) (enclosing.viewRef != null ? enclosing.viewRef.get() : null);
                    if (view != null) {
                        SettingsActivity activity = (SettingsActivity) view;
                        SettingsActivity.SettingsListAdapter adapter = new SettingsActivity.SettingsListAdapter(activity, (FeaturesPresenter) activity.getPresenter());
                        activity.listView.setAdapter(adapter);
                    }
                }
                break;
            case BONDING:
                // Bonding's active state is read from isLoadBalancingActive; turning it off while
                // active also goes through a confirmation.
                if (enclosing.settings.isLoadBalancingActive() && !toggleValue) {
                    view = (FeaturesView) (enclosing.viewRef != null ? enclosing.viewRef.get() : null);
                    if (view != null) {
                        String displayName = FeatureUIConfig.getFeatureDisplayName(FeatureType.BONDING);
                        ConfirmationListener listener = new BondingToggleListener(enclosing);
                        ((SettingsActivity) view).showTurnOffConfirmation(displayName, listener);
                    }
                }
                else {
                    // No adapter is replaced here; the filter passed along checks the connection
                    // controller and may show the unsupported dialog.
                    enclosing.settings.setWifiBonding(true, new BondingToggleFilter(enclosing, enclosing.featureSettings, enclosing.settings));
                }
                break;
        }
    }

}
