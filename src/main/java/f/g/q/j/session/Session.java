package f.g.q.j.session;

/**
 * Base of the objects that an object store keeps (accounts); the handle is the store's own
 * reference to the stored copy, carried over when the object is cloned.
 */
public abstract class Session implements Cloneable {
    /**
     * Object.clone copies fields shallowly, so a clone shares this reference with its original.
     */
    public Object handle;
}
