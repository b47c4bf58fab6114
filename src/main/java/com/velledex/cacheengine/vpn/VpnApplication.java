/*
 * Builds the application's VpnComponent once initialization completes and sends each injection
 * request to it. onAppInitialized creates the component from cacheRoot and a new VpnModule,
 * registers it with CacheUtilities and installs the problem-report sender. injectObjects tests the
 * object against each supported type and calls the matching inject method, and getComponent hands
 * out the same component. component stays null until onAppInitialized runs, so both depend on it
 * having run.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.WelviZaApplication;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.blacklist.VpnDomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;

import dagger.internal.Preconditions;

import app.cache.manager.ProblemReportSender;
import app.debug.stats.SavingsFragmentBase;
import app.debug.stats.StatisticsFragmentBase;
import app.debug.stats.SurveyFragment;
import app.di.MelvinorModule;
import app.di.component.VpnComponent;
import app.core.engine.component.VpnComponentImpl;
import app.di.component.VpnModule;

public class VpnApplication extends WelviZaApplication {
	/*
	 * Defining the component in an Application class instead of a Service or
	 * Activity allows the component to be shared by all the classes within the
	 * app, and their lifecycle is bound to the lifecycle of the app itself.
	 */
	public VpnComponent component;

	/**
	 * The checks are independent ifs rather than else-ifs, so an object matching several types is
	 * injected once for each match, and an object matching none is left untouched.
	 */
	@Override public void injectObjects(Object object) {
		if (object instanceof BaseVpnCacheService) {
			component.injectBaseService((BaseVpnCacheService) object);
		}
		if (object instanceof VpnServiceManager) {
			component.injectServiceManager((VpnServiceManager) object);
		}
		if (object instanceof VpnPromptActivity) {
			component.injectPromptActivity((VpnPromptActivity) object);
		}
		if (object instanceof VpnCacheService) {
			component.injectVpnCacheService((VpnCacheService) object);
		}
		if (object instanceof GpsSettingsPromptActivity) {
			component.injectGpsSettingsPromptActivity((GpsSettingsPromptActivity) object);
		}
		if (object instanceof VpnSettingsActivity) {
			component.injectSettingsActivity((SettingsActivity) object);
		}
		if (object instanceof VpnSetupWizardActivity) {
			component.injectSetupWizard((VpnSetupWizardActivity) object);
		}
		if (object instanceof SurveyFragment) {
			component.injectNotifier((SurveyFragment) object);
		}
		if (object instanceof VpnMainMoboActivity) {
			component.injectMainActivity((VpnMainMoboActivity) object);
		}
		if (object instanceof HelpActivity) {
			component.injectHelpActivity((HelpActivity) object);
		}
		if (object instanceof ManageSpaceActivity) {
			component.injectManageSpaceActivity((ManageSpaceActivity) object);
		}
		if (object instanceof DebugActivity) {
			component.injectDebugActivity((DebugActivity) object);
		}
		if (object instanceof SecureWifiSettings) {
			component.injectSecureWifiSettings((SecureWifiSettings) object);
		}
		if (object instanceof SavingsFragmentBase) {
			component.injectSubscriptionHandler((SavingsFragmentBase) object);
		}
		if (object instanceof StatisticsFragmentBase) {
			component.injectDataSaverSettings((StatisticsFragmentBase) object);
		}
	}

	/**
	 * Returns null if onAppInitialized has not run yet.
	 */
	@Override public Object getComponent() {
		return this.component;
	}

	@Override public void onCreate() {
		super.onCreate();
		// Registers the activity class that CacheUtilities uses for the domain blacklist dialog.
		CacheUtilities.setDomainBlacklistDialogActivityClass(VpnDomainBlacklistDialogActivity.class);
	}

	/**
	 * Strict mode stays off for this application.
	 */
	@Override public boolean isStrictModeEnabled() {
		return false;
	}

	@Override
	public void onAppInitialized() {
		// Dagger's checkNotNull throws a NullPointerException here if cacheRoot was never set.
		MelvinorModule root = Preconditions.checkNotNull(cacheRoot);
		// A fresh VpnModule is never null, so this check passes and the fallback in the
		// constructor call below is never taken.
		VpnModule module = Preconditions.checkNotNull(new VpnModule());
		// Checks root again and throws an IllegalStateException naming MelvinorModule if it is
		// missing.
		Preconditions.checkBuilderRequirement(root, MelvinorModule.class);
		component = new VpnComponentImpl(root, module == null ? new VpnModule() : module, null);
		// Registers the component and its base component with CacheUtilities under the application
		// context.
		CacheUtilities.initializeComponent(getApplicationContext(), component, component.getBaseComponent());
		// Must follow creation of the component, since the sender is taken from its provider.
		ProblemReportSender.Default.sender = ((VpnComponentImpl) component).problemReporterSubmitterProvider.get();
	}

}
