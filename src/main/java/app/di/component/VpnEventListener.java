/*
 * Implements the license callbacks with empty bodies, so license updates and errors are received
 * and have no effect.
 */
package app.di.component;

import f.g.setup.listener.LicenseListener;

public class VpnEventListener implements LicenseListener {
    public VpnEventListener(final VpnModule module) {
    }
    @Override
    public void onLicenseUpdated(final String savedJsonString, final String currentUser,
                                 String orderId, long createdAt) {
    }

    @Override
    public void onLicenseError(final String token) {
    }
}
