package app.core.engine.service;

import app.cache.manager.ReportMarker;

/**
 * The VPN controller that the module binds for the activation handler and VpnServiceManager's VPN
 * access helper (a ReportMarker). No member of it is called in the tree.
 */
public interface VpnController extends ReportMarker {
}
