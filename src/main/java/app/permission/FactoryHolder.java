/*
 * Enum singleton that holds one PermissionHandlerFactory; getFactory returns it while holding the
 * enum's own lock object.
 */
package app.permission;

public enum FactoryHolder {
    INSTANCE;

    public PermissionHandlerFactory factory = new PermissionHandlerFactory();

    public Object lock = new Object();

    public PermissionHandlerFactory getFactory() {
        synchronized (lock) {
            return factory;
        }
    }

}
