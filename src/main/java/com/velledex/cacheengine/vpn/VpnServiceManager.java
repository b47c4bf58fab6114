/*
 * Extends the base service manager for the VPN build. onReceive injects collaborators, turns the
 * disabled-notification action into enableAndLaunch, maps several ACTION_COMMAND codes to
 * proxyService calls and passes everything else to the base class. The boot and upgrade hooks
 * adjust preferences and call startVpnOrActivity. That method stores HASVPN as false when
 * prepareVpn returns an intent; otherwise it stores true and sends command 111.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;

import app.alerts.AlertManager;
import app.prefs.PrefKey;
import app.prefs.TrialManager;
import app.prefs.PrefValue;
import app.prefs.BroadcastEvent;
import app.cache.error.StateException;
import app.di.component.VpnPermissions;
import app.di.AppContextHolder;
import app.cache.manager.ReportMarker;
import app.cache.manager.WifiSessionListener;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.AgentSettingsStore;

import java.util.HashMap;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VpnServiceManager extends ServiceManager {
	@Inject
	public TrialManager setupRunner;
	@Inject
	public WifiSessionListener featureFlags;
	@Inject
	public AgentSettingsStore sessionManager2;
	@Inject
	public ProblemReportBackend launchChecker;
	@Inject
	public ReportMarker vpnAccessHelper;

	@Override
	public void checkMultiUser(Context context) {
		// Multi-user checks reuse the boot-enable path.
		onBootEnable(context);
	}

	@Override
	public void onDeviceBoot(Context context) {
		super.onDeviceBoot(context);
		// After the base boot handling, WHITELIST_SHOWN and HASVPN are reset to false in one
		// putAll. HASVPN is then set again by startVpnOrActivity only if both ENABLE_ON_REBOOT and
		// ENABLED are on.
		HashMap<PrefKey, PrefValue> data = new HashMap<PrefKey, PrefValue>();
		data.put(PrefKey.WHITELIST_SHOWN, new PrefValue(PrefValue.ValueKind.STATIC, false));
		data.put(PrefKey.HASVPN, new PrefValue(PrefValue.ValueKind.STATIC, false));
		preferences.putAll(data);

		if (preferences.getBoolean(PrefKey.ENABLE_ON_REBOOT) &&
				preferences.getBoolean(PrefKey.ENABLED)) {
			// canceled is true on boot and false after an upgrade, and it is passed straight to
			// prepareVpn.
			startVpnOrActivity(context, true);
		}
	}

	@Override
	public void onPackageUpgraded(Context context) {
		super.onPackageUpgraded(context);
		preferences.setBoolean(PrefKey.EULA_NAVIGATED, true);
		if (preferences.getBoolean(PrefKey.ENABLED)) {
			startVpnOrActivity(context, false);
		}

		preferences.setBoolean(PrefKey.UPGRADE_TO_BLACKLIST, true);
		// Each condition here and below launches the main activity on its own, so when both hold
		// it is started twice.
		if (launchChecker.isReady() || !launchChecker.getNames().isEmpty()) {
			launchMainActivity(context);
		}

		if (!preferences.getBoolean(PrefKey.OPTIMIZE_OPTED_IN) &&
				MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isOptInRequired()) {
			LOGGER.warn("Launching wizard to opt-in");
			launchMainActivity(context);
		}
		// The install reminder is scheduled on every upgrade, whatever the branches above did.
		setupRunner.scheduleInstallReminder();
	}

	@Override
    public void checkDcpForwarding(Context context) {
        // DCP forwarding is checked only while ACTIVATE_SECURE_WIFI_PURCHASING is set; otherwise
        // the call does nothing.
        if (preferences.getBoolean(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING)) {
			super.checkDcpForwarding(context);
		}
    }

	public void launchMainActivity (Context context) {
		Logger LOGGER = AlertManager.LOGGER;
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and in
        // that case nothing is started.
        Intent intent2 = context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ());
        if ( intent2 != null ) {
            intent2.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

		if (intent2 != null) {
			context.startActivity(intent2);
		}
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		// Injection repeats on every broadcast, before any member is used.
		AppContextHolder.INSTANCE.awaitContext(context.getApplicationContext()).inject(this);
		// A missing command extra becomes 500, which matches no branch here, so an ACTION_COMMAND
		// without it goes to the base handler.
		int type = intent.getIntExtra ("command", 500);
		if (intent.getAction().equals("com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION")) {
			enableAndLaunch(context);
		} else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& type == 118) {
			// Commands 118 and 119 run the base handling first and then report a captive-portal
			// event. Commands 120 and 121 toggle retrying and 127 sets optimizing, none of them
			// calling the base handler.
			super.onReceive(context, intent);
			proxyService.shouldHandle(BroadcastEvent.CAPTIVE_PORTAL_CAPTIVE);
		} else if ((intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND") &&
				(type == 119))) {
			super.onReceive(context, intent);
			proxyService.shouldHandle(BroadcastEvent.CAPTIVE_PORTAL_LOGGED_IN);
		} else if ((intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& type == 120)) {
			proxyService.setRetrying(true);
		} else if ((intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& type == 127)) {
			proxyService.setOptimizing(true, true);
		} else if ((intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& type == 121)) {
			proxyService.setRetrying(false);
		} else {
			// Any other action or command goes only to the base class.
			super.onReceive(context, intent);
	}
	}

    public final void enableAndLaunch (Context context) {
        // ENABLED is written only when it is not already true.
        if (!preferences.getBoolean(PrefKey.ENABLED))
            preferences.setBoolean(PrefKey.ENABLED, true);
        Intent intent = new Intent (context, vpnTracker.getActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

	/**
	 * A StateException is logged and leaves i null, which takes the same path as a null return:
	 * HASVPN becomes true and command 111 is sent.
	 */
	public void startVpnOrActivity(Context context, boolean canceled) {
		Intent i = null;

		try {
			i = VpnPermissions.prepareVpn(context, proxyService.getConnectionState(), false, canceled, preferences);
		} catch (StateException e) {
			LOGGER.error("startVpnServiceOrActivity() error called BaseVpnCacheService.prepareVpn()", e);
		}
		if (i != null) {
			LOGGER.warn("startVpnServiceOrActivity() Setting HASVPN to false");
			preferences.setBoolean(PrefKey.HASVPN, false);
		} else {
			LOGGER.debug("startVpnServiceOrActivity() HASVPN true");
			preferences.setBoolean(PrefKey.HASVPN, true);
			sendCommand(context, 111);
		}
	}
}
