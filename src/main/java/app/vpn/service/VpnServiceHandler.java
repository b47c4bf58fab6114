/*
 * Declares the start-command, start and running-state calls for VPN service handlers.
 */
package app.vpn.service;

import android.content.Intent;

public interface VpnServiceHandler {
    boolean isRunning();
    int onStartCommand2(Intent intent, int flags, int startId);
    void start();
}
