package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.logging.LoggerProvider;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.cache.manager.ProxyStateListener;
import app.alerts.ServiceStarter;
import f.g.q.client.ClientInfo;
import f.e.a.d.d.o.r.b;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Broadcast receiver for servicing Managed Configuration updates
 */
public class ManagedConfigBroadcastReceiver extends BroadcastReceiver
{

	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ManagedConfigBroadcastReceiver.class.getSimpleName());

	@Inject
	public ProxyStateListener taskRunner;

	@Inject
	public ClientInfo serviceTarget;

	public static void cancelSchedule(final Context context)
	{
		logger.warn("ManagedConfigBroadcastReceiver.cancelSchedule() Cancelling schedule");

		// Get a handle to the alarm manager & schedule manager
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Must stay equal to the request code used in startSchedule.
		final int requestCode = 592;

		final PendingIntent sender = PendingIntent.getService(context, requestCode, buildScheduleIntent(context), b.P() | PendingIntent.FLAG_CANCEL_CURRENT);
		// getService or getSystemService can yield null; nothing is cancelled then.
		if (sender != null && alarmManager != null)
		{
			alarmManager.cancel(sender);
		}
	}

	/**
	 * Each call makes a new intent for this app's package. Its action is the current time in
	 * milliseconds, so two calls in the same millisecond get equal actions.
	 */
	public static Intent buildScheduleIntent(final Context context)
	{
		final Intent batchScanService = new Intent(context, ManagedConfigBroadcastReceiver.class);
		// unique action per call
		batchScanService.setAction(Long.toString(System.currentTimeMillis()));
		batchScanService.setPackage(context.getPackageName());
		return batchScanService;
	}

	/**
	 * startSchedule Schedules this receiver to run in one minute
	 */

	public static void startSchedule(final Context context)
	{

		// Cancel this schedule first
		ManagedConfigBroadcastReceiver.cancelSchedule(context);

		// Schedule a delay before the start
		logger.warn("ManagedConfigBroadcastReceiver.startSchedule() Starting alarm schedule");

		// Get a handle to the alarm manager
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		final int requestCode = 592;

		// FLAG_CANCEL_CURRENT drops a live PendingIntent matching this one before creating the new
		// one.
		final PendingIntent sender = b.h0(context, requestCode, buildScheduleIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
		// Without an AlarmManager nothing is scheduled, and the error log below is the only trace.
		if (alarmManager != null)
		{
			// Set alarm depending on the SDK level
			final long alarmTime = System.currentTimeMillis() + 60 * 1000; // 1 Minute

			// API 31 and up need SCHEDULE_EXACT_ALARM permission
			final boolean canScheduleExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();

			// Try to use the best mechanism for alarm scheduling, default to inexact if necessary
			if (canScheduleExact)
			{
				// On API 23 and up the alarm also fires during Doze. setExact below may be held
				// until the device leaves idle.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, sender);
				}
				else
				{
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, sender);
				}
			}
			else
			{
				// Inexact alarm, so delivery may come later than the one minute asked for.
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
			}
		}
		else
		{
			logger.error("ManagedConfigBroadcastReceiver.startSchedule() Unable to start alarm schedule. AlarmManager is NULL");
		}
	}

	/**
	 * Injection must run first; taskRunner and serviceTarget are null until it does.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(context).getComponent()).injectManagedConfigReceiver(this);
		logger.error("ManagedConfigBroadcastReceiver.onReceive() intent={}", intent);

		// Launch a service to kick off the managed config checks
		final Intent managedConfigIntent = new Intent(context, ManagedConfigIntentService.class);
		// The receiver only hands off; the checks run in ManagedConfigIntentService.
		ServiceStarter.startServiceCompat(context, managedConfigIntent, this.taskRunner, this.serviceTarget);
	}
}
