/*
 * Single ProgressListener instance whose isCancelled always answers false.
 */
package app.net.callbacks;

public enum DefaultFactory implements ProgressListener {

    INSTANCE;

    @Override
    public boolean isCancelled() {
        return false;
    }
}
