/*
 * Interface with no members; implementing it adds only the type.
 */
package app.device.marker;

public interface Marker {
}
