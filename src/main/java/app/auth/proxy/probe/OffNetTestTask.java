/*
 * A Runnable that calls the provider's checkOffNet with the stored flag and drops the boolean
 * result.
 */
package app.auth.proxy.probe;

public final class OffNetTestTask implements Runnable {
    public final OffNetAuthProvider provider;
    public final boolean forceTest;

    public OffNetTestTask(OffNetAuthProvider provider, boolean forceTest) {
        this.provider = provider;
        this.forceTest = forceTest;
    }

    @Override
    public final void run() {
        this.provider.checkOffNet(this.forceTest, NoOpBooleanCallback.INSTANCE);
    }
}
