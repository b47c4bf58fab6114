package proxy.model;

import java.io.Serializable;

/**
 * CloneableBase class for inheritance.
 *
 */
public abstract class CloneableBase implements Serializable, Cloneable {

}
