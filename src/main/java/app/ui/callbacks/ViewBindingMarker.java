/*
 * Empty marker interface that declares no methods and adds no behaviour.
 */
package app.ui.callbacks;

public interface ViewBindingMarker {
}
