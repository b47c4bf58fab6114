/*
 * Proxy manager variant whose controller is a ProxyHealthChecker labelled "ProxyManagerSvc",
 * returned as its HeartbeatManager.
 */
package com.velledex.cacheengine.manager;

import app.cache.manager.HeartbeatManager;
import app.cache.manager.ProxyHealthChecker;

public class VpnProxyManager extends ProxyManager {

	@Override
	public HeartbeatManager createProxyController() {
		return new ProxyHealthChecker("ProxyManagerSvc");
	}
}
