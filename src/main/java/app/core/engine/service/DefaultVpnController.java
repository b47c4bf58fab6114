package app.core.engine.service;

/**
 * The default VPN controller bound by the module.
 */
public class DefaultVpnController implements VpnController {
}
