package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.common.config.MoboConfigInstance;

import app.cache.ConnectionDetailsManager;
import app.prefs.FlagResult;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.di.ProxyController;
import app.cache.manager.ConnectionStateListener;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyStateListener;
import app.permission.PermissionPrompter;
import app.alerts.ForegroundServiceHelper;
import app.alerts.ServiceStarter;
import app.cache.forwarding.CaptivePortalCheck;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.ProxySession;
import app.setup.auth.JsonUtils;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ResponseHandler;
import f.e.a.d.d.o.r.b;

import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Intent service that runs the check for the captive portal
 */
public class CaptivePortalCheckTaskService extends IntentService
{

	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CaptivePortalCheckTaskService.class.getSimpleName());

	@Inject
	public ConnectionDetailsManager portalState;

	@Inject
	public PreferencesApi featureFlags;

	@Inject
	public ProxyController connectionPolicy;

	@Inject
	public DaoProvider connectivityMonitor;

	@Inject
	public NetworkStateController loginState;

	@Inject
	public ConnectionController networkStateSink;

	@Inject
	public ProxySession preferences;

	@Inject
	public ConnectionStateListener notifier;

	@Inject
	public ProxyStateListener connectionChecker;

	@Inject
	public AgentSettingsStore configStore;

	@Inject
	public ClientInfo serviceTarget;

	@Inject
	public ResponseHandler eventBus;

	public ForegroundServiceHelper helper;

	/**
	 * Alarm service manager for scheduling re-checks and re-connects
	 */
	public AlarmManager alarmManager;

	/**
	 * Whether exact alarms may be scheduled
	 */
	public boolean canScheduleExact = false;

	public CaptivePortalCheckTaskService()
	{
		super("CP-service");
	}

	/**
	 * Trigger the captive portal check. This is a convenience method that will start the intent service if needed
	 *
	 * @param context the context to start the service from
	 * @param taskRunner passed on to the service starter
	 * @param config provides the service class to start
	 * @param info extra information passed to the service
	 */
	public static void launchCaptivePortalCheck(final Context context, final ProxyStateListener taskRunner, final ClientInfo config, final String info)
	{
		logger.warn("CP: Triggering captive portal check with: {}", config.getReceiverClass());
		// The intent targets whichever class config names, which need not be this service.
		final Intent serviceIntent = new Intent(context, config.getReceiverClass());
		serviceIntent.putExtra("extraInfo", info);

		ServiceStarter.startServiceCompat(context, serviceIntent, taskRunner, config);
	}

	/**
	 * Updates the state of the captive portal (i.e. it is/isn't present) and notifies listeners
	 *
	 * @param captive whether a captive portal is present
	 */
	public void updateCaptiveState(final boolean captive)
	{
		final ConnectionDetailsManager portalState = this.portalState;
		if (portalState.captive != captive)
		{
			ConnectionDetailsManager.logger.warn("{}/{}: captive changed {}->{}", portalState.connectionType, portalState.connectionSubType, portalState.captive, captive);
			portalState.captive = captive;
		}
		if (captive && !portalState.everCaptive)
		{
			ConnectionDetailsManager.logger.warn("{}/{}: now captive", portalState.connectionType, portalState.connectionSubType);
			portalState.everCaptive = true;
		}
		this.networkStateSink.setEnabled(captive);

		this.eventBus.onComplete(new FlagResult(captive));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		logger.warn("onCreate");
		this.helper = new ForegroundServiceHelper(this);
		// The helper is started before injection. onDestroy requires it to be non-null, so it must
		// be assigned here before anything can fail.
		this.helper.startForegroundDefault();
		((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(this.getApplicationContext()).getComponent()).injectCaptivePortalCheckService(this);
		// Get a handle to the alarm manager
		this.alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		// Exact alarms are used only from API 31 with the permission granted. On older releases
		// this stays false, so they also use the inexact path.
		this.canScheduleExact = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && new PermissionPrompter(this.getApplicationContext())
				.hasPermission("android.permission.SCHEDULE_EXACT_ALARM");
	}

	@Override
	public void onDestroy()
	{
		logger.warn("onDestroy");
		Objects.requireNonNull(this.helper);
		super.onDestroy();
	}

	@Override
	public void onHandleIntent(final Intent intent)
	{
		logger.info("CP start: {}", intent.getStringExtra("extraInfo"));

		helper.onHandleIntent(intent);

		// The check runs if any one of enabled, allowed or forced holds.
		final boolean tryCheck = JsonUtils.isCaptivePortalCheckEnabled(featureFlags, connectionPolicy)
				|| JsonUtils.isCaptivePortalCheckAllowed(featureFlags, connectionPolicy)
				|| JsonUtils.isCaptivePortalCheckForced(featureFlags);

		if (tryCheck)
		{
			// Validate and see if a captive portal is present and if so update its state
			final boolean wasCaptive = intent.getBooleanExtra("extra_was_captive", false);

			// Unless the previous poll found a portal, the state is reset to not captive before
			// probing. A probe that throws then leaves it false.
			if (!wasCaptive)
			{
				updateCaptiveState(false);
			}

			// This stays false if the probe throws, so a failed probe reschedules only when DCP
			// polling is enabled.
			boolean isCaptive = false;
			try
			{
				logger.debug("Performing captive portal check (dcp)");
				isCaptive = CaptivePortalCheck.isCaptive();
				logger.info("Captive portal check result: {}", isCaptive);
				updateCaptiveState(isCaptive);
				if (!isCaptive)
				{
					this.notifier.onChanged(false, true);

					if (this.loginState.isSecured())
					{

						logger.info("sending CAPTIVE_PORTAL_LOGGED_IN");

						// The command broadcast uses the action that CacheStateReceiver dispatches
						// to onCommand. It is sent only for a non-captive result while loginState
						// is secured.
						final Intent newIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 119);
						b.v0(this.getApplicationContext(), newIntent);
					}
				}
				else
				{
					if (this.featureFlags.getBoolean(PrefKey.DNS_USE_SAFE_DNS))
					{
						// send the safe DNS broadcast
						logger.debug("sending CAPTIVE_PORTAL broadcast");

						final Intent newIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 118);
						b.v0(this.getApplicationContext(), newIntent);
					}
				}
			}
			catch (final Throwable ex)
			{
				// Catching Throwable makes any probe failure, errors included, end the probe step
				// without stopping the service. The scheduling below still runs.
				logger.debug("Error performing captive portal check (dcp): " + ex.getMessage());
			}
			// Re-checks follow while a portal is present, or always when polling is enabled. The
			// delay is in milliseconds: a delay of 30000 puts the next check 30 s after now.
			if (isCaptive || this.featureFlags.getBoolean(PrefKey.DCP_POLLING_ENABLED))
			{
				// Schedule a future check
				final long checkInterval = MoboConfigInstance.get().getGlobal().getInternalDcpPollingDelay();

				// Schedule an alarm based on the polling frequency
				final Context context = this.getApplicationContext();
				// The result is carried as extra_was_captive, so the next run skips the reset to
				// not captive after a captive result.
				final PendingIntent alarmIntent = b.j0(context, 1,
						new Intent(context, CaptivePortalCheckTaskService.class).setClass(context, CaptivePortalCheckTaskService.class).setPackage(context.getPackageName())
								.putExtra("extraInfo", "Polling").putExtra("extra_was_captive", isCaptive),
						0);

				// Use an exact alarm when permitted
				final long alarmTime = System.currentTimeMillis() + checkInterval;
				// RTC alarms do not wake a sleeping device, so a check may run later than
				// alarmTime.
				if (this.canScheduleExact)
				{
					this.alarmManager.setExact(AlarmManager.RTC, alarmTime, alarmIntent);
				}
				else
				{
					this.alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + checkInterval, alarmIntent);
				}
			}
		}
	}
}
