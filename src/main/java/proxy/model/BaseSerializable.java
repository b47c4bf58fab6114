package proxy.model;

import java.io.Serializable;

/**
 * BaseSerializable class for inheritance.
 *
 */
public abstract class BaseSerializable implements Serializable {
}
