package app.engine.core.branding;

/**
 * A view element that takes the branding's text color.
 */
public interface Brandable {

    /** Applies the color, given as a hex string such as "#FF336699". */
    void applyTextColor(String colorHex);
}
