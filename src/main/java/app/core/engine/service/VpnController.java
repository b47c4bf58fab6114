package app.core.engine.service;

/**
 * The VPN controller that the module binds for the activation handler. No member of it is called
 * in the tree.
 */
public interface VpnController {
}
