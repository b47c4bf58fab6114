package app.cache.manager;

/**
 * Something that decides, from its own state, whether it is enabled.
 */
public interface Toggleable {
    /** Re-evaluates the state; the previous state goes in and the new one comes out. */
    boolean setEnabled(boolean prevEnabled);

    boolean isEnabled();
}
