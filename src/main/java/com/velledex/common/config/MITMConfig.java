/*
 * Holds the switch for man-in-the-middle verification and the texts of the warning dialog:
 * heading, body, disconnect button and dismiss button, each with an English default. Getters and
 * setters expose the texts, while the switch has only a getter, and validate accepts any values.
 */
package com.velledex.common.config;

public class MITMConfig implements MoboConfigBase {
    
    /**
     * It starts false and has no setter here; the config parser binds fields, so the config's
     * verifyMITM sets it.
     */
    private boolean verifyMITM = false;
    
    /**
     * Defaults apply until a setter replaces them. The setters store whatever they receive,
     * including null.
     */
    private String mitmDialogHeading = "Warning: Suspicious Wi-Fi";
    /**
     * Starts mid-sentence with a lowercase word and carries inline <b> markup, so it is meant to
     * follow other text in a view that renders that markup.
     */
    private String mitmDialogBody = "appears to be intercepting encrypted communications as a man-in-the-middle. Continuing to use this Wi-Fi may expose your data, even though Secure Wi-Fi is encrypting it.  <b>Recommendation: disconnect from this Wi-Fi.</b>";
    private String mitmDialogDisconnect = "Disconnect Now";
    private String mitmDialogDismiss = "Proceed Anyways";
    
    // **********************************************************************************
    // Java Bean stuff
    // **********************************************************************************
    
    public String getMitmDialogBody() {
        return mitmDialogBody;
    }


    public String getMitmDialogDisconnect() {
        return mitmDialogDisconnect;
    }


    public String getMitmDialogDismiss() {
        return mitmDialogDismiss;
    }


    public String getMitmDialogHeading() {
        return mitmDialogHeading;
    }

    /**
     * The only flag here, and false unless configuration changes it.
     */
    public boolean isVerifyMITM() {
        return verifyMITM;
    }

    public void setMitmDialogBody(final String body) {
        this.mitmDialogBody = body;
    }

    public void setMitmDialogDisconnect(final String disconnect) {
        this.mitmDialogDisconnect = disconnect;
    }

    public void setMitmDialogDismiss(final String dismiss) {
        this.mitmDialogDismiss = dismiss;
    }


    public void setMitmDialogHeading(final String heading) {
        this.mitmDialogHeading = heading;
    }

    // **********************************************************************************
    // Misc config stuff
    // **********************************************************************************

    @Override
    public void validate() throws IllegalArgumentException {
       
    }
}
