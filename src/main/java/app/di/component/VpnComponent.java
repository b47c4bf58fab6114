/*
 * Dagger singleton component built from MelvinorModule and VpnModule; each void method takes one
 * VPN activity, service, fragment or manager and fills that object's @Inject members from the
 * graph. The caller must pass its own instance before that object reads an injected field.
 * getBaseComponent exposes the ClientInfo binding, which VpnFrontProviderFactory supplies as the
 * VpnFrontConfig built by VpnFrontConfigFactory.
 */
package app.di.component;

import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnActivity;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.cacheengine.vpn.VpnServiceManager;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;

import dagger.Component;

import app.debug.stats.SurveyFragment;
import app.di.AppSubcomponent2;
import app.di.MelvinorModule;
import f.g.q.client.ClientInfo;

import javax.inject.Singleton;

/**
 * Singleton-scoped component that wires the VPN screens and services from MelvinorModule and
 * VpnModule.
 */
@Component(modules = {
        MelvinorModule.class,
        VpnModule.class
})
@Singleton
public interface VpnComponent extends AppSubcomponent2 {

    // Injects the shared base service type; subclasses passed here only receive the members
    // BaseVpnCacheService declares.
    void injectBaseService(final BaseVpnCacheService service);

    void injectMainActivity(final VpnMainMoboActivity activity);

    void injectNotifier(final SurveyFragment fragment);

    void injectPromptActivity(final VpnPromptActivity activity);

    void injectServiceManager(final VpnServiceManager serviceManager);

    void injectSetupWizard(final VpnSetupWizardActivity activity);

    void injectVpnActivity(final VpnActivity activity);

    void injectVpnCacheService(final VpnCacheService service);

    void injectGpsSettingsPromptActivity(final GpsSettingsPromptActivity activity);

    /** The client: the app's own classes (activities, services, receivers) the engine starts. */
    ClientInfo getBaseComponent();
}
