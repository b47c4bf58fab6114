/*
 * Implemented by preferences that take a colour hex string; applyBranding passes them the
 * foreground colour.
 */
package app.settings;

public interface ColorHexConsumer {
    public void setColorHex(String colorHex);
}
