/*
 * Listener interface that receives the new checked state after a toggle.
 */
package app.ui.callbacks;

public interface ToggleListener {
    void onToggled(boolean checked);
}
