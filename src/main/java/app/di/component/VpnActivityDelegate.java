/*
 * Presenter for VpnActivity that holds its PresenterView and a PreferencesApi, both fixed at
 * construction; it adds no behavior of its own.
 */
package app.di.component;

import app.prefs.PreferencesApi;

import com.velledex.cacheengine.vpn.VpnActivity;

public class VpnActivityDelegate implements VpnActivity.Presenter {
    public final VpnActivity.PresenterView stateHolder;

    public final PreferencesApi settings;

    public VpnActivityDelegate(VpnActivity.PresenterView stateHolder, PreferencesApi settings) {
        this.stateHolder = stateHolder;
        this.settings = settings;
    }

}
