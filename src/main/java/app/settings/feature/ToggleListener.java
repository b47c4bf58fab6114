/*
 * Receives the new checked state of a switch from the feature and global view holders.
 */
package app.settings.feature;

public interface ToggleListener {
    void onChanged(boolean toggleValue);
}
