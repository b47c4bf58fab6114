/*
 * Runs the inherited APN proxy logic against the CDMA carriers provider by swapping both URIs.
 */
package app.proxy;

import android.net.Uri;

public class CdmaApnProxyMethod extends ApnProxyMethod
{
	public CdmaApnProxyMethod()
	{
		defaultApnUri = Uri.parse("content://cdmaapn/carriers");
		preferApnUri = Uri.parse("content://cdmaapn/carriers/preferapn");
	}
}
