/*
 * Runs an off-net check with false as the first argument and reports its result to the shared
 * VersionLogCallback.
 */
package app.auth.cas;

public final class ResetRunnable implements Runnable {
    public final CasAuthenticator owner;

    public ResetRunnable(CasAuthenticator authenticator) {
        super();
        this.owner = authenticator;
    }

    @Override
    public final void run() {
        this.owner.checkOffNet(false, VersionLogCallback.INSTANCE);
    }
}
