/*
 * Runs each time the managed-configuration alarm fires and ManagedConfigBroadcastReceiver starts
 * this service. It decides whether managed configuration should still activate the app. When the
 * app is not registered, a deep-link handle exists and activation input is expected, the stored
 * activation value is read. A non-empty value starts ActivationManager.doAuthActivation and
 * returns without touching the schedule. An empty value re-arms the one-minute alarm, and every
 * other case cancels it. onCreate must run first so the service is in the foreground and its
 * fields are injected.
 */
package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.cache.manager.ActivationCallback;
import app.cache.manager.ProxyControlBase;
import app.alerts.ForegroundServiceHelper;
import f.g.setup.InputField;
import app.account.match.ProxyService;
import app.setup.auth.ActivationManager;
import app.util.StringUtils;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.PreferenceReader;
import app.sps.auth.SpsAuthApi;
import app.deeplink.DeeplinkHandler;
import f.e.a.d.d.o.r.b;

import java.util.HashMap;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ManagedConfigIntentService extends IntentService
{
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ManagedConfigIntentService.class.getSimpleName());

	@Inject
	public ProxyService authProviders;

	@Inject
	public PreferenceReader preferences;

	@Inject
	public PreferencesApi featureFlags;

	@Inject
	public SpsAuthApi deepLinkHandler;

	@Inject
	public ProxyControlBase auditLogger;

	@Inject
	public AgentSettingsListener authRegistry;

	public ForegroundServiceHelper helper;

	/**
	 * Wraps a fixed string as an InputField so activation values can go into the map
	 * doAuthActivation takes. getValue returns the string and setVisible ignores calls. The same
	 * wrapper also carries the names.
	 */
	public static class ActivationLinkHandler implements InputField
	{
		public final String link;

		public ActivationLinkHandler(final String link)
		{
			this.link = link;
		}

		@Override
		public String getValue()
		{
			return this.link;
		}

		@Override
		public void setVisible(final boolean visible)
		{
			// Not implemented
		}
	}

	public ManagedConfigIntentService()
	{
		// IntentService uses this name for its worker thread.
		super(ManagedConfigIntentService.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The helper is created here because both onHandleIntent and onDestroy use it.
		this.helper = new ForegroundServiceHelper(this);
		this.helper.startForegroundDefault();
		((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(this.getApplicationContext()).getComponent()).injectManagedConfigService(this);
	}

	@Override
	public void onDestroy()
	{
		// Throws NullPointerException if onCreate never set the helper.
		Objects.requireNonNull(this.helper);
		super.onDestroy();
	}

	@Override
	public void onHandleIntent(final Intent intent)
	{
		logger.warn("onHandleIntent()");
		// Left false, this makes the end of the method reschedule; only the two cancelling
		// branches set it true.
		boolean cancelSchedule = false;

		helper.onHandleIntent(intent);

		// Check Managed Configuration for Activation Code
		DeeplinkHandler deepLinkHandle = null;
		try
		{
			// A WrappedException leaves deepLinkHandle null, which counts as having no handler and
			// leads to cancelling the schedule.
			deepLinkHandle = b.O(this.deepLinkHandler);
		}
		catch (final WrappedException ex)
		{
			// Do nothing
		}

		final boolean hasDeepLinkHandler = deepLinkHandle != null;
		final boolean isRegistered = this.authProviders.isSecured();

		// Activation is tried only when both hold. For example, an already registered app cancels
		// the schedule even if a handler exists.
		if (!isRegistered && hasDeepLinkHandler)
		{
			final ManagedConfigurationConfig managedConfigurationConfig = MoboConfigInstance.get().getGlobal().getManagedConfiguration();

			// Get Activation Code from the Preferences
			if (ManagedConfigurationConfig.isExpectingManagedConfigActivationInput())
			{
				// A missing preference comes back as the null default.
				final String activationValue = this.preferences.getString(managedConfigurationConfig.getActivationKey(), null);
				if (!StringUtils.isEmpty(activationValue))
				{
					final String firstName = ManagedConfigurationConfig.getManagedConfigValue(this.preferences, managedConfigurationConfig, managedConfigurationConfig.getFirstNameKey(),
							this.auditLogger);

					final String lastName = ManagedConfigurationConfig.getManagedConfigValue(this.preferences, managedConfigurationConfig, managedConfigurationConfig.getLastNameKey(),
							this.auditLogger);

					final Logger logger = ManagedConfigIntentService.logger;
					logger.warn("onHandleIntent() Starting auth - Has non-empty activationValue");
					logger.warn("Auth: doAuthActivation() Called with hasFirstName={}, hasLastName={}", !StringUtils.isEmpty(firstName), !StringUtils.isEmpty(lastName));

					// When the version is not supported, nothing is activated. The return below
					// still applies, so the schedule is left as it is.
					if (this.featureFlags.getBoolean(PrefKey.IS_SUPPORTED_VERSION))
					{
						// The activation value is always sent under "activationLink". "firstName"
						// and "lastName" are added only when non-empty, so absent names are left
						// out of the map.
						final HashMap<String, InputField> values = new HashMap<>();
						values.put("activationLink", new ActivationLinkHandler(activationValue));
						if (!StringUtils.isEmpty(firstName))
						{
							values.put("firstName", new ActivationLinkHandler(firstName));
						}
						if (!StringUtils.isEmpty(lastName))
						{
							values.put("lastName", new ActivationLinkHandler(lastName));
						}

						// In debug builds the raw activation value is written to the audit log.
						if (Diagnostics.debugEnabled)
						{
							this.auditLogger.logEvent(22, "DEBUG: ManagedConfigIntentService starting activation", "activation value=" + activationValue, true, true);
						}

						// The outcome of activation is handled by the ActivationCallback bound to
						// this service, not here.
						new ActivationManager(this.featureFlags, this.authProviders, deepLinkHandle, null, this.authRegistry).doAuthActivation(values, false, new ActivationCallback(this));
					}
					else
					{
						logger.warn("Do not schedule activation, version not supported");
					}
					// Returning here skips the schedule step, so no alarm is set or cancelled
					// after an activation attempt.
					return;
				}
				else
				{
					// cancelSchedule stays false, so startSchedule sets the alarm again and the
					// value is checked on a later run.
					ManagedConfigIntentService.logger.warn("onHandleIntent() Rescheduling - Empty activationValue");
				}
			}
			else
			{
				// Without expected activation input there is nothing to wait for, so the alarm is
				// cancelled.
				cancelSchedule = true;
				ManagedConfigIntentService.logger.warn("onHandleIntent() Cancelling - not expecting managed configuration activation");
			}
		}
		else
		{
			cancelSchedule = true;
			// Cancels when the app is already registered or no deep-link handle was obtained.
			ManagedConfigIntentService.logger.warn("onHandleIntent() Cancelling - Auth Providers already registered=" + isRegistered + ", or has no deep link handler=" + hasDeepLinkHandler);
		}

		// Do we want to schedule or not schedule
		if (cancelSchedule)
		{
			// Cancel the service
			ManagedConfigBroadcastReceiver.cancelSchedule(this.getApplicationContext());
		}
		else
		{
			// Schedule the service
			ManagedConfigBroadcastReceiver.startSchedule(this.getApplicationContext());
		}
	}
}
