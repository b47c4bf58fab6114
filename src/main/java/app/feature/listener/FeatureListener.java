package app.feature.listener;

/**
 * Callbacks through which a feature screen reports clicks and focus requests.
 */
public interface FeatureListener {
    /**
     * Asks the host to move focus to the feature identified by requestCode.
     */
    void onFeatureRequestFocus(int requestCode, boolean animate);

    void onFeatureClicked(int requestCode, boolean animate);
}
