/*
 * Exposes a ContentProvider that serves no data: query, insert, delete and getType return null or
 * 0, and all of the work is done in update. update injects its dependencies on every call. It then
 * picks an operation from the URI's suffix and reads the arguments from ContentValues. Register
 * and unregister add or remove a package in the ExclusionList, and acknowledge hands a
 * PackageDomain to PendingNotifications. Whitelist and blacklist resolve package names to uids and
 * pass them, with this app's own uid and a true/false flag, to UidFilterControl.
 */
package com.velledex.cacheengine.manager;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velledex.cacheengine.CacheUtilities;

import app.bandwidth.AppIdResolver;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.cache.manager.ExclusionList;
import f.g.m.v4.blocked.PendingNotifications;
import f.g.m.v4.blocked.UidFilterControl;
import app.identity.PackageDomain;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Provider class for registration/unregistration requests by services/applications wanting/de-registering blocked
 * access notifications.
 */
public class EventNotificationManagerProvider extends ContentProvider
{

	/**
	 * Static and non-final, this is assigned only in onCreate, so every branch of update depends
	 * on onCreate having run first.
	 */
	public static Logger logger;

	@Inject
	public ExclusionList notificationRegistry;

	@Inject
	public PendingNotifications acknowledger;

	@Inject
	public AppIdResolver uidResolver;

	@Inject
	public UidFilterControl filterPolicy;

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		// No rows are ever deleted.
		return 0;
	}

	@Override
	public String getType(final Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		CacheUtilities.initApplication((Application) this.getContext().getApplicationContext());
		logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(EventNotificationManagerProvider.class.getSimpleName());
		// Returning true reports the provider as loaded.
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		return null;
	}

	/**
	 * Returns the uid of ourself
	 *
	 * @return the uid of ourself, or -1 if it cannot be resolved
	 */
	private int getOwnUid()
	{
		try
		{
			// If the lookup of our own package throws WrappedException, the method falls through
			// to -1.
			return this.uidResolver.resolveAppId(this.getContext().getApplicationContext().getPackageName());
		}
		catch (final WrappedException ex)
		{
		}
		// This -1 is what update passes as the own uid when the lookup fails.
		return -1;
	}

	/**
	 * Resolve the uids for the given ContentValues
	 *
	 * @param logger the logger to report resolved packages to
	 * @param values the values to resolve
	 * @return a {@link Set} of resolved uids
	 */
	private Set<Integer> resolveUids(final Logger logger, final ContentValues values)
	{
		// get the uids
		final Set<Integer> uids = new HashSet<Integer>();
		// Keys are ignored, and each String value is taken as a package name. For example, {a=p1,
		// b=p1, n=5} looks up p1 twice, yields one uid because the Set drops duplicates, and skips
		// 5.
		for (final Map.Entry<String, Object> entry : values.valueSet())
		{
			if (entry.getValue() instanceof String)
			{
				final String packageName = (String) entry.getValue();
				try
				{
					final int uid = this.uidResolver.resolveAppId(packageName);
					uids.add(uid);
					// The guard avoids building the concatenated message when debug logging is
					// off.
					if (logger.isDebugEnabled())
					{
						logger.debug("Added " + packageName + " uid=" + uid);
					}
				}
				catch (final WrappedException ex)
				{
					// not installed, skip it
					if (logger.isDebugEnabled())
					{
						// A package that fails to resolve adds nothing, so the result can be
						// smaller than values or empty.
						logger.debug(packageName + " not installed");
					}
				}
			}
		}
		return uids;
	}

	/*
	 * URI to use:
	 * /uri/[NOTIFICATION_REGISTER|NOTIFICATION_UNREGISTER|NOTIFICATION_ACKNOWLEDGE|NOTIFICATION_WHITELIST|NOTIFICATION_BLACKLIST]
	 */
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		// All the argument mappings are in the form of ContentValues.
		((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(this.getContext().getApplicationContext()).getComponent()).injectEventNotificationManager(this);
		// Uppercasing makes the match case-insensitive, and endsWith checks the whole URI string.
		// Any path ending in e.g. notification_register matches, while a trailing slash or query
		// string falls through to the invalid branch. NOTIFICATION_UNREGISTER does not end with
		// NOTIFICATION_REGISTER, so the two branches never clash.
		final String feature = uri.toString().toUpperCase();
		if (feature.endsWith("NOTIFICATION_REGISTER"))
		{
			// Register notification
			final Logger logger = EventNotificationManagerProvider.logger;
			final String packageName = values.getAsString("package");
			// A missing package is logged and ignored, and the call still returns 0.
			if (packageName == null)
			{
				logger.error("Received invalid event registration (null)");
			}
			else
			{
				this.notificationRegistry.add(packageName);
				logger.warn("Registered " + packageName + " for event notification");
			}
		}
		else if (feature.endsWith("NOTIFICATION_UNREGISTER"))
		{
			// Unregister notification
			final Logger logger = EventNotificationManagerProvider.logger;
			final String packageName = values.getAsString("package");
			if (packageName == null)
			{
				logger.error("Received invalid event unregistration (null)");
			}
			else
			{
				this.notificationRegistry.remove(packageName);
				logger.warn("Unregistered " + packageName + " for event notification");
			}
		}
		else if (feature.endsWith("NOTIFICATION_ACKNOWLEDGE"))
		{
			// Acknowledge notification for the given domain + pkgName
			final Logger logger = EventNotificationManagerProvider.logger;
			final String pkgName = values.getAsString("package");
			final String domain = values.getAsString("domain");
			try
			{
				// Either value may be null here. An IllegalArgumentException thrown while building
				// or acknowledging the pair is logged instead of propagated.
				this.acknowledger.acknowledgeNotification(new PackageDomain(pkgName, domain));
				logger.warn("Acknowledged notification: pkgName=" + pkgName + " domain=" + domain);
			}
			catch (final IllegalArgumentException ex)
			{
				logger.error("Invalid blocked traffic notification acknowledgement " + ex.toString());
			}
		}
		else if (feature.endsWith("NOTIFICATION_WHITELIST"))
		{
			final Logger logger = EventNotificationManagerProvider.logger;
			final Set<Integer> uids = this.resolveUids(logger, values);
			// The same uid set goes through for both lists, and only the final flag differs: true
			// here, false for the blacklist. The own uid is -1 if it could not be resolved.
			this.filterPolicy.updateUids(uids, this.getOwnUid(), true);
		}
		else if (feature.endsWith("NOTIFICATION_BLACKLIST"))
		{
			final Logger logger = EventNotificationManagerProvider.logger;
			final Set<Integer> uids = this.resolveUids(logger, values);
			this.filterPolicy.updateUids(uids, this.getOwnUid(), false);
		}
		else
		{
			// An unrecognised suffix changes nothing and is only logged.
			EventNotificationManagerProvider.logger.error("Invalid operation: " + feature);
		}

		// The result is 0 on every path, so callers cannot tell from it whether an operation took
		// effect.
		return 0;
	}
}
