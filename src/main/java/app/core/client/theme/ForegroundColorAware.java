package app.core.client.theme;

/**
 * A view or preference that takes the branding's foreground colour.
 */
public interface ForegroundColorAware {
    void setForegroundColor(String foregroundColorHex);
}
