/*
 * Turns the state-change and command broadcasts into calls on a CommandListener. The constructor
 * widens intentFilter to both actions, so registering with that filter delivers both kinds.
 * onReceive then picks the callback by action and logs anything thrown.
 */
package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.logging.LoggerProvider;
import app.cache.manager.CommandListener;

import org.slf4j.Logger;

/**
 * Convenience helper for abstracting away broadcast intent handling.
 */
public class CacheStateReceiver extends BroadcastReceiver
{
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheStateReceiver.class.getSimpleName());

	/**
	 * The listener to notify state changes to.
	 */
	public final CommandListener listener;

	/**
	 * Intent filter for registering the receiver
	 */
	public final IntentFilter intentFilter = new IntentFilter("com.velledex.cacheengine.STATE_CHANGE");

	public CacheStateReceiver(final CommandListener listener)
	{
		this.listener = listener;
		// The filter starts with only the state-change action; adding this one lets the same
		// receiver also get command broadcasts.
		this.intentFilter.addAction("com.velledex.cacheengine.ACTION_COMMAND");
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		try
		{
			final String action = intent.getAction();
			if (null == action)
			{
				Log.e(CacheStateReceiver.class.getSimpleName(), "Invalid broadcast received");
			}
			else
			{
				if (action.equals("com.velledex.cacheengine.ACTION_COMMAND"))
				{
					// Missing extras reach the listener as 0 for both ints and null for the
					// string.
					this.listener.onCommand(context, intent.getIntExtra("command", 0), intent.getIntExtra("int", 0), intent.getStringExtra("string"));
				}
				else if (action.equals("com.velledex.cacheengine.STATE_CHANGE"))
				{
					this.listener.onStateChanged(context, intent.getIntExtra("state", 0));
				}
			}
		}
		catch (final Exception ex)
		{
			// Catching here keeps a listener failure from escaping onReceive, so the broadcast is
			// only logged.
			logger.error("Error from listener", ex);
		}
	}

}
