/*
 * Enum singleton holding one PromptStore, returned by getStore under the enum's own lock.
 */
package app.permission;

public enum StoreHolder {
    INSTANCE;

    public PromptStore store = new PromptStore();

    public Object lock = new Object();

    public PromptStore getStore() {
        synchronized (lock) {
            return store;
        }
    }

}
