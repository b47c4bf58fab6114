/*
 * Routes mobile data through a proxy by editing rows of the telephony carriers provider and
 * switching which row is preferred. enableProxy copies the preferred APN into a backup row whose
 * port column holds the old row id. It then copies the APN again into a proxy row carrying the
 * proxy host and port, and makes that row preferred. disableProxy reads the saved id from the
 * backup row, makes it preferred again and deletes both added rows. Every helper works on the two
 * URI fields, so subclasses retarget the provider by reassigning them.
 */
package app.proxy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public class ApnProxyMethod extends ProxyMethod {
	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ApnProxyMethod.class.getName());

	/**
	 * Carrier table used for lookups, inserts, updates and deletes; the preferred URI exposes only
	 * the currently selected row.
	 */
	public Uri defaultApnUri;
	public Uri preferApnUri;
	/**
	 * Names that identify the added rows; queryApnId matches them exactly, so an existing row with
	 * either name is reused rather than duplicated.
	 */
	public String proxyApnName = "melvinor";
	public String backupApnName = "moboback";

	public ApnProxyMethod()
	{
		defaultApnUri = Uri.parse("content://telephony/carriers");
		preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
	}

	public ProxyResult disableProxy(Context context) {
		logger.warn("disableProxy");

		ProxyResult result = new ProxyResult();

		// Holds the id saved in the backup row's port column, e.g. port 7 means row 7 is restored.
		// It stays -1 when there is no backup row or no port, which is reported as success with
		// nothing changed.
		int oldId = -1;

		// try to get ID from backup apn
		int backupId = queryApnId(context, backupApnName);
		if(backupId != -1)
		{
			Integer proxyId = getApnValues(context, backupId).getAsInteger("port");
			if(proxyId != null)
				oldId = proxyId;
			else
				Log.e("ProxyMethod", "Old id not found");
		}

		// already set
		if(oldId == -1)
		{
			result.success = true;
			result.message = "Proxy already set: ";
			return result;
		}

		// restore old apn
		if(!setPreferredApn(context, oldId))
		{
			result.message = "Proxy not set";
			return result;
		}

		// Success is fixed once the old APN is preferred again; failed deletions below are only
		// logged.
		result.succeed("Proxy set: " + oldId);

		int proxyApnId = queryApnId(context, proxyApnName);
		backupId = queryApnId(context, backupApnName);

		// delete proxy apn
		if(proxyApnId != -1 && !deleteApn(context, proxyApnId))
			Log.e("ProxyMethod", "Can't delete Acme APN");

		// delete backup apn
		if(backupId != -1 && !deleteApn(context, backupId))
			Log.e("ProxyMethod", "Can't delete Backup APN");

		return result;
	}

	/**
	 * Needs a preferred APN, else returns with only a message. If the proxy row is already
	 * preferred, only its proxy and port are rewritten. If the backup row is preferred, nothing is
	 * changed.
	 */
	public ProxyResult enableProxy(Context context, String proxyHost, int proxyPort, String excludeHosts) {
		logger.warn("enableProxy: host=" + proxyHost + " port=" + proxyPort + " exclude=" + excludeHosts);

		ProxyResult result = new ProxyResult();

		// get default APN
		int currentId = queryDefaultApnId(context, preferApnUri);
		if(currentId == -1)
		{
			result.message = "No default apn";
			return result;
		}

		// try to get ID from proxy apn
		int proxyApnId = queryApnId(context, proxyApnName);

		// try to get ID from backup apn
		int backupId = queryApnId(context, backupApnName);

		// Becomes true only once a backup row holds the current id; without it no proxy row is
		// created or selected.
		boolean backupCreated = false;

		// already set
		if(proxyApnId == currentId)
		{
			ContentValues proxyValues = new ContentValues();
			proxyValues.put("proxy", proxyHost);
			proxyValues.put("port", proxyPort);
			try
			{
				if(context.getContentResolver().update(defaultApnUri, proxyValues, "_id=" + proxyApnId, null) == 0)
				{
					result.message = "Can't update acme apn: " + proxyApnId;
					return result;
				}
			}
			catch (SQLException sqle)
			{
				Log.e("ProxyMethod", sqle.getMessage());
				result.message = "Can't update acme apn: " + proxyApnId;
				return result;
			}
			result.succeed("Proxy already set: " + proxyApnId);
			return result;
		}

		// current apn is backup
		if(backupId == currentId)
		{
			result.message = "Backup apn is selected: " + backupId;
			return result;
		}

		// read old values
		backupId = queryApnId(context, backupApnName);
		// No backup yet: copy all columns of the current APN, clear _id so the provider assigns
		// one, rename it and store the current id in port, e.g. current row 7 yields a backup
		// whose port is 7.
		if(backupId == -1)
		{
			ContentValues oldValues = getApnValues(context, currentId);
			if(oldValues == null)
			{
				Log.e("ProxyMethod", "Can't get old apn");
			}
			else
			{
				oldValues.putNull("_id");
				oldValues.put("name", backupApnName);
				oldValues.put("port", currentId);

				int createdId = insertApn(context, oldValues);
				if(createdId == -1)
				{
					Log.e("ProxyMethod", "Can't create backup apn");
				}
				else
				{
					Log.d("ProxyMethod", "Created backup APN " + createdId);
					backupCreated = true;
				}
			}
		}
		else
		{
			// If the backup row became preferred since the first check, the APN read at the start
			// is selected again before the backup is overwritten.
			if(queryDefaultApnId(context, preferApnUri) == backupId)
			{
				// set temp apn
				if(!setPreferredApn(context, currentId))
					Log.e("ProxyMethod", "Can't set temp apn: " + currentId);
				else
					Log.d("ProxyMethod", "Backup apn is default, setting temp apn: " + currentId);
			}

			// update backup apn
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("port", currentId);
			try
			{
				int rows = cr.update(defaultApnUri, values, "_id=" + backupId, null);
				// Only a count of exactly one is treated as saved; any other count leaves
				// backupCreated false.
				switch (rows)
				{
					case 0:
						Log.e("ProxyMethod", "Can't update backup apn: " + backupId);
						break;
					case 1:
						Log.d("ProxyMethod", "Backup apn updated with Id: " + currentId);
						backupCreated = true;
						break;
				}
			}
			catch (SQLException sqle)
			{
				Log.e("ProxyMethod", sqle.getMessage());
			}
		}

		// create proxy apn
		if(!backupCreated)
		{
			result.message = "Can't save old apn";
		}
		else
		{
			// A new proxy row copies the current APN with a new name, proxy and port. An existing
			// proxy row is selected as it is, without rewriting its proxy.
			if(proxyApnId == -1)
			{
				ContentValues proxyValues = getApnValues(context, currentId);
				if(proxyValues == null)
				{
					result.message = "Can't get old apn";
				}
				else
				{
					proxyValues.putNull("_id");
					proxyValues.put("name", proxyApnName);
					proxyValues.put("proxy", proxyHost);
					proxyValues.put("port", proxyPort);

					int createdId = insertApn(context, proxyValues);
					if(createdId == -1)
					{
						result.message = "Can't create acme apn";
					}
					else
					{
						proxyApnId = createdId;
						Log.d("ProxyMethod", "Created acme APN " + createdId);
					}
				}
			}

			if(proxyApnId != -1)
			{
				if(!setPreferredApn(context, proxyApnId))
				{
					result.message = "Proxy not set";
				}
				else
				{
					result.succeed("Proxy set: " + proxyApnId);
				}
			}
		}

		return result;
	}

	public ProxyResult getProxyStatus(Context context)
	{
		ProxyResult result = new ProxyResult();
		Cursor apn = null;

		try
		{
			apn = context.getContentResolver().query(preferApnUri, null, null, null, null);
			if(apn != null)
			{
				String[] cols = apn.getColumnNames();
				int nameIndex = indexOfColumn(cols, "name");
				int apnIndex = indexOfColumn(cols, "apn");
				int proxyIndex = indexOfColumn(cols, "proxy");
				int portIndex = indexOfColumn(cols, "port");

				if(nameIndex != -1 && apnIndex != -1 && proxyIndex != -1 && portIndex != -1)
				{
					if(apn.moveToFirst())
					{
						result.succeed(apn.getInt(0) + "|" + apn.getString(nameIndex) +
								"|" + apn.getString(proxyIndex) + ":" + apn.getInt(portIndex));
					}
				}
			}
		}
		catch (Exception e)
		{
			result.message = e.getMessage();
		}
		finally
		{
			if (apn != null)
				apn.close();
		}

		return result;
	}

	/**
	 * True only when at least one row was deleted; an SQLException is logged and gives false.
	 */
	public boolean deleteApn(Context context, int apnId)
	{
		ContentResolver cr = context.getContentResolver();
		boolean result = false;

		try
		{
			int rows = cr.delete(defaultApnUri, "_id=" + apnId, null);
			if (rows == 0)
				Log.e("ProxyMethod", "Can't delete, ID not found: " + apnId);
			else
			{
				Log.d("ProxyMethod", "Deleted APN: " + apnId);
				result = true;
			}
		}
		catch (SQLException sqle)
		{
			Log.d("ProxyMethod", sqle.getMessage());
		}

		return result;
	}

	/**
	 * Returns the first column of the first row named apnName, or -1 when none matches or any
	 * exception occurs.
	 */
	public int queryApnId(Context context, String apnName)
	{
		int result = -1;
		Cursor apn = null;
		try
		{
			apn = context.getContentResolver().query(defaultApnUri, null, "name=\"" + apnName + "\"", null,
					null);

			if (apn != null && apn.moveToFirst())
			{
				result = apn.getInt(0);
			}
		}
		catch (Exception e)
		{
			Log.e("ProxyMethod", e.getMessage(), e);
		}
		finally
		{
			if (apn != null)
				apn.close();
		}

		return result;
	}

	public final int indexOfColumn(String[] columns, String column)
	{
		for(int i = 0; i < columns.length; i++)
			if(column.equals(columns[i]))
				return i;

		return -1;
	}

	/**
	 * Copies every column of the row with this _id as a string, ready to be altered and
	 * reinserted; null when no row matches. Query exceptions reach the caller.
	 */
	public ContentValues getApnValues(Context context, int apnId)
	{
		ContentValues values = null;
		Cursor apn = null;
		try
		{
			apn = context.getContentResolver().query(defaultApnUri, null, "_id=" + apnId, null,
					null);

			if (apn != null && apn.moveToFirst())
			{
				values = new ContentValues();

				String[] columnNames = apn.getColumnNames();
				for(int i = 0; i < columnNames.length; i++)
					values.put(columnNames[i], apn.getString(i));
			}
		}
		finally
		{
			if (apn != null)
				apn.close();
		}
		return values;
	}

	/**
	 * First column of the first row at apnUri, read here from the preferred URI as the selected
	 * APN id; -1 for a null or empty cursor.
	 */
	public int queryDefaultApnId(Context context, Uri apnUri)
	{
		Cursor apn = null;
		try
		{
			apn = context.getContentResolver().query(apnUri, null, null, null, null);
			if (apn == null || !apn.moveToFirst())
			{
				return -1;
			}

			return apn.getInt(0);
		}
		finally
		{
			if (apn != null)
				apn.close();
		}
	}

	/**
	 * Reads the _id of the inserted row by querying the URI returned by insert; -1 when insert
	 * returns null or throws SQLException.
	 */
	public int insertApn(Context context, ContentValues values)
	{
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		int id = -1;
		try
		{
			Uri newRow = cr.insert(defaultApnUri, values);
			if (newRow != null)
			{
				c = cr.query(newRow, null, null, null, null);
				int idIndex = c.getColumnIndex("_id");
				c.moveToFirst();
				id = c.getShort(idIndex);
			}
		}
		catch (SQLException sqle)
		{
			Log.e("ProxyMethod", sqle.getMessage());
		}

		if (c != null)
			c.close();

		return id;
	}

	/**
	 * Selects an APN by writing its id to apn_id at the preferred URI. Returns true whenever the
	 * follow-up query yields a cursor; the update count is not checked.
	 */
	public boolean setPreferredApn(Context context, int apnId)
	{
		Cursor c = null;
		boolean result = false;
		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("apn_id", apnId);

		try
		{
			cr.update(preferApnUri, values, null, null);
			c = cr.query(preferApnUri, new String[]
					{ "name", "apn" }, "_id=" + apnId, null, null);
			if (c != null)
			{
				result = true;
			}
		}
		catch (SQLException sqle)
		{
			Log.e("ProxyMethod", sqle.getMessage());
		}

		if (c != null)
			c.close();

		return result;
	}
}
