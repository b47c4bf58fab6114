package app.core.main;

/**
 * The texts of the subscribe and unsubscribe dialogs for one license.
 */
public class SubscriptionTexts {
    /**
     * The fields are public, mutable and stored as given. No text is checked for null here.
     */
    public String title;
    public String message;
    public String subscribeButtonText;
    public String unsubscribeButtonText;
    public String secondaryButtonText;

    public SubscriptionTexts(String title, String message, String subscribeButtonText,
            String unsubscribeButtonText, String secondaryButtonText) {
        this.title = title;
        this.message = message;
        this.subscribeButtonText = subscribeButtonText;
        this.unsubscribeButtonText = unsubscribeButtonText;
        this.secondaryButtonText = secondaryButtonText;
    }
}
