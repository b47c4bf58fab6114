/*
 * Empty marker type; ActivationManager casts a non-null instance of it to DialogHost to show
 * dialogs.
 */
package app.setup.model;

public interface ActivationListener {
}
