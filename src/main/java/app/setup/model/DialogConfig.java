/*
 * Holds the texts and optional button callbacks for one alert dialog. The constructor takes the
 * title, message, positive label and negative label, then the positive and negative callbacks;
 * ActivationManager fills only the title, the message and an OK label, leaving the negative button
 * and both callbacks null.
 */
package app.setup.model;

import app.prefs.ResultCallback;

public class DialogConfig {
    public String positiveLabel;
    public String negativeLabel;
    public String title;
    public String message;
    public ResultCallback<Void> positiveCallback;
    public ResultCallback<Void> negativeCallback;

    public DialogConfig(String title,
                        String message,
                        String positiveLabel,
                        String negativeLabel,
                        ResultCallback<Void> positiveCallback,
                        ResultCallback<Void> negativeCallback) {
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.positiveCallback = positiveCallback;
        this.negativeCallback = negativeCallback;
    }
}
