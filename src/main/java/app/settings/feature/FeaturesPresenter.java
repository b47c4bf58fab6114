/*
 * Presenter for the feature settings screen. It holds the collaborators that the toggle listeners
 * reach through its public fields, keeps the global on/off flag in preferences, and fills the list
 * of features to show. setEnabled writes the flag and, when a view is present, installs a fresh
 * list adapter so the rows are rebuilt.
 */
package app.settings.feature;

import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.forwarding.ConnectionController;
import app.cache.manager.ProxyControlBase;
import app.di.ProxyController;
import app.mvp.ToolbarPresenter;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.setup.model.FeatureController;

import java.util.ArrayList;
import java.util.List;

public class FeaturesPresenter extends ToolbarPresenter<FeaturesView> {

    public final PreferencesApi preferences;
    public final ConnectionController featureSettings;
    public final ProxyController settings;
    public final ProxyControlBase adapterHost;
    public final FeatureController supportChecker;
    /**
     * Filled once in the constructor, in the configured display order; the list itself stays
     * mutable.
     */
    public final List<FeatureType> features = new ArrayList<>();

    public FeaturesPresenter(PreferencesApi preferences, ConnectionController featureSettings, ProxyController settings, ProxyControlBase adapterHost, FeatureController supportChecker) {
        this.preferences = preferences;
        this.featureSettings = featureSettings;
        this.settings = settings;
        this.adapterHost = adapterHost;
        this.supportChecker = supportChecker;
        this.features.addAll(MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderAsUIFeatureList());
    }

    public boolean isEnabled() {
        // Reads PrefKey.ENABLED, the same flag that setEnabled writes.
        return preferences.getBoolean(PrefKey.ENABLED);
    }

    public boolean isSupported() {
        return supportChecker.isAuthRegistered();
    }

    public final void setEnabled(boolean enabled) {
        preferences.setBoolean(PrefKey.ENABLED, enabled);
        // The preference is written even when no view is attached; only the list rebuild depends
        // on the view.
        FeaturesView view = (FeaturesView) (viewRef != null ? viewRef.get() : null);
        if (view != null) {
            SettingsActivity activity = (SettingsActivity) view;
            SettingsActivity.SettingsListAdapter adapter = new SettingsActivity.SettingsListAdapter(activity, (FeaturesPresenter) activity.getPresenter());
            activity.listView.setAdapter(adapter);
        }
    }

    public boolean isToolbarVisible() {
        return true;
    }

}
