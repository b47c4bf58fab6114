/*
 * Adds notification handling on top of the base VPN cache service, using id 1 for the service
 * status and id 2 for Wi-Fi privacy. handleState chooses between the running and the stopped
 * notification from state and a connection check. doDcpAccessibleNotification and
 * doOnWifiPrivacychanged rebuild notification 2 from the DCP config for the current connection.
 * onSharedPreferenceChanged reposts or removes both when the notification-bar preference flips.
 * The service injects itself in onCreateImpl after the base setup, so these handlers rely on that
 * call having run.
 */
package com.velledex.cacheengine.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiDownNotificationActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;

import androidx.core.app.NotificationCompat;

import app.alerts.AlertManager;
import app.prefs.BroadcastEvent;
import app.prefs.PrefKey;
import app.prefs.ResultCallback;
import app.util.StringUtils;
import app.drawables.DrawableIds;
import app.sql.SqlQueryBuilder;
import net.rallaro.channel.SocketManager;
import app.cache.manager.CommandListener;
import app.res.StringIds;
import app.di.WifiUtils;
import app.di.AppContextHolder;

public class VpnCacheService extends BaseVpnCacheService implements SocketManager, CommandListener, ResultCallback<MoboConfig>, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Lollipop and later get the silhouette icon and older releases the full icon; the Wi-Fi
	 * privacy icon below uses the same split.
	 */
	private int getNotificationIcon () {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? DrawableIds.ic_notify_silhouette : DrawableIds.ic_notify_vpn;
	}

	private int getNotificationIconWiFiPrivacy () {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? DrawableIds.icon_wifi_privacy_silhouette : DrawableIds.icon_wifi_privacy;
	}

	/**
	 * The flag set lets this be launched from outside an activity, and CLEAR_TOP with SINGLE_TOP
	 * reuses an instance already on top instead of stacking another.
	 */
	private Intent getTargetIntent () {
		return new Intent (getApplicationContext (), clientContext.getActivityClass ()).addFlags (SqlQueryBuilder.extraActivityFlags()
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	/**
	 * Posts the disabled-state notification under id 1, and only when the show-icon preference is
	 * on. Its intent carries the START_DISABLED action, which VpnServiceManager.onReceive answers
	 * with enableAndLaunch.
	 */
	private void showServiceStoppedNotification () {
		Context context = getApplicationContext ();
		String title = LocalizedTextConfig.get (LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name ());
		String content = LocalizedTextConfig.get (LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name ());
		int icon = getNotificationIcon ();

		Intent intent = new Intent ().setAction ("com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION");
		final boolean keepNotification = ServiceManager.keepNotification;

		if (moboSharedPrefs.getBoolean (PrefKey.GUI_NOTIFICATION_ICON_SHOW)) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
			// The localized lookups can yield null, so orDefault puts an empty string in their
			// place before the builder sees them.
			title = StringUtils.orDefault(title, "");
			content = StringUtils.orDefault(content, "");
			NotificationCompat.Builder builder = AlertManager.getDefaultNotificationBuilder(context);
			builder.setContentTitle(title);
			builder.setContentText(content);
			builder.setSmallIcon(icon);
			builder.setContentIntent(SqlQueryBuilder.createPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setColor(Color.BLACK);

			Notification n = builder.build ();
			// Id 1 is the same id handleState passes for the running notification, so this
			// replaces that notification rather than adding a second one.
			mNotificationManager.notify (1, n);
		}
	}

	/**
	 * True only when the config forwards over SSL, the SETTINGS_CHANGE event is not enabled and
	 * state equals 4. Both privacy handlers use it to choose between posting and cancelling
	 * notification 2.
	 */
	private boolean showWifiPrivacyNotification (final DataCompressionProxyForwardingConfig config) {
		return config.isEnableForwarding()
				&& config.isUseSSL()
				&& !serviceManagerState.isEventEnabled(BroadcastEvent.SETTINGS_CHANGE)
				&& (state == 4);
	}

	@Override
	public void doDcpAccessibleNotification (boolean dcpAccessible) {
		DataCompressionProxyForwardingConfig config = dcpManager.getDcpConfig(cacheEngineContext.getCurrentConnectionInfo(), moboSharedPrefs, effectiveOptimizationLevel);
		// When the privacy notification should not show, notification 2 is cancelled whatever
		// dcpAccessible says.
		if (!showWifiPrivacyNotification (config)) {
			ServiceManager.cancelNotification(getApplicationContext(), 2);
		} else if (dcpAccessible) {
			// Clearing the shown flag lets the secure-WiFi-down screen open again the next time
			// the DCP becomes unreachable.
			moboSharedPrefs.setBoolean(PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, false);
			ServiceManager.showNotification(getApplicationContext(),
					2,
					getString(StringIds.wifi_privacy_notification_header),
					WifiUtils.formatWithSsid(getString(StringIds.wifi_privacy_notification_content_with_ssid),
							ssidPrefs,
							getString(StringIds.wifi_privacy_notification_content_dcp_accessible)),
					getNotificationIconWiFiPrivacy(),
					getTargetIntent(),
					false,
					moboSharedPrefs,
					true);
		} else {
			ServiceManager.showNotification(getApplicationContext(),
					2,
					getString(StringIds.wifi_privacy_notification_header),
					getString(StringIds.wifi_privacy_notification_content_dcp_not_accessible),
					getNotificationIconWiFiPrivacy(),
					getTargetIntent(),
					false,
					moboSharedPrefs,
					true);
			if (config.isUseSSL() && config.isEnableForwarding()) {
				// The flag limits the full-screen warning to one launch per outage. It is set
				// right after launching and cleared only when the DCP is accessible again.
				if (!moboSharedPrefs.getBoolean(PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN)) {
					// CLEAR_TASK together with NEW_TASK opens the warning in a fresh task, since a
					// service has no activity to launch from.
					startActivity(new Intent(getApplicationContext(),
										SecureWifiDownNotificationActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
					moboSharedPrefs.setBoolean(PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, true);
				}
			}
		}
	}

	@Override
	public void doOnWifiPrivacychanged (boolean wifiPrivacyEnabled) {
		DataCompressionProxyForwardingConfig config = dcpManager.getDcpConfig(cacheEngineContext.getCurrentConnectionInfo(), moboSharedPrefs, effectiveOptimizationLevel);
		if (wifiPrivacyEnabled && showWifiPrivacyNotification(config)) {
			// If privacy is on and the config allows it but this state test fails, the existing
			// notification 2 is left untouched, neither posted nor cancelled.
			if ((state == 4)
					|| (state == 3
						&& SqlQueryBuilder.checkConnection(getApplicationContext (), LOGGER,
								serviceManagerState.getConnectionState()))) {
				ServiceManager.showNotification(getApplicationContext(),
						2,
						getString(StringIds.wifi_privacy_notification_header),
						WifiUtils.formatWithSsid(getString(StringIds.wifi_privacy_notification_content_with_ssid),
								ssidPrefs,
								getString(StringIds.wifi_privacy_notification_content_dcp_accessible)),
						getNotificationIconWiFiPrivacy(),
						getTargetIntent(),
						false,
						moboSharedPrefs,
						true);
			}
		} else {
			// Reached when privacy is off or the config does not allow the notification, so
			// notification 2 is cleared.
			LOGGER.warn("doOnWifiPrivacyChanged, clear notification");
			ServiceManager.cancelNotification(getApplicationContext(), 2);
		}
	}

	@Override
	public PrefKey getPrefHasVpn () {
		return PrefKey.HASVPN;
	}

	@Override
	public void handleState () {
		Intent target2 = getTargetIntent ();
		// For any state other than 1, the running notification is posted only if
		// SERVICE_STATE_UPDATE is not enabled and the connection check passes. Otherwise the
		// stopped notification takes id 1.
		if (state != 1) {
			if (serviceManagerState.isEventEnabled(BroadcastEvent.SERVICE_STATE_UPDATE)
					|| !SqlQueryBuilder.checkConnection(getApplicationContext (), LOGGER,
					serviceManagerState.getConnectionState())) {
				showServiceStoppedNotification();
			} else {
				ServiceManager.showNotification(getApplicationContext(),
						1, getString(StringIds.notification_cache_header),
						getString(StringIds.notification_cache_content),
						getNotificationIcon(), target2,
						false, moboSharedPrefs, true);
			}
		} else {
			// State 1 shows the stopped notification and also drops the privacy notification,
			// which only makes sense while running.
			showServiceStoppedNotification();
			ServiceManager.cancelNotification(getApplicationContext(), 2);
		}
	}

	@Override
	public boolean isStartActivity () {
		// The stored has-VPN value decides this: when it is false the front activity is started
		// and true is returned.
		if (!moboSharedPrefs.getBoolean(getPrefHasVpn())) {
			// REORDER_TO_FRONT brings an existing VpnWelviZaActivity forward instead of creating
			// another one.
			startActivity (
									new Intent (getApplicationContext (), VpnWelviZaActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | SqlQueryBuilder.extraActivityFlags()));
			return true;
		}
		return false;
	}

	@Override
	public void onCreateImpl () {
		super.onCreateImpl ();

		// Injection needs the base setup done first, and it fills this service's injected members
		// for every later handler.
		AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
	}

	@Override
	public void onSharedPreferenceChanged (SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged (prefs, key);
		Context context = getApplicationContext ();
		PrefKey GUI_NOTIFICATION_ICON_SHOW = PrefKey.GUI_NOTIFICATION_ICON_SHOW;
		// The base class sees every change first. Only the show_notification_bar key, compared
		// ignoring case, is acted on here.
		if (key.equalsIgnoreCase ("show_notification_bar")) {
			if (moboSharedPrefs.getBoolean(PrefKey.GUI_NOTIFICATION_ICON_SHOW)) {
				String title = getString(StringIds.notification_cache_header);
				String content = getString(StringIds.notification_cache_content);

				// With state 1 the title and text switch to the disabled wording, as in
				// showServiceStoppedNotification, but the text also passes through
				// uiHelper.formatText.
				if (state == 1) {
					title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name());
					content = uiHelper.formatText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name()));
				}
				// Both variants carry the START_DISABLED action, not the target intent that
				// handleState uses.
				ServiceManager.showNotification(getApplicationContext(),
						1, title,
						content, getNotificationIcon(),
						new Intent().setAction("com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION")
						, false, moboSharedPrefs,
						true);
				// Notification 2 is rebuilt from whether secure Wi-Fi is active, so it matches the
				// freshly reposted notification 1.
				doOnWifiPrivacychanged(featureManager.isSecureWifiActive());
			} else {
				// Turning the bar off removes both notifications and leaves the foreground state,
				// removing its notification as well.
				ServiceManager.cancelNotification(getApplicationContext (), 2);
				((NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE)).cancel (1);
				stopForeground (true);
			}
		}
	}

	@Override
	public ResultCallback<MoboConfig> getSimpleCallbackAPI () {
		// The service serves as its own MoboConfig result callback.
		return this;
	}
}
