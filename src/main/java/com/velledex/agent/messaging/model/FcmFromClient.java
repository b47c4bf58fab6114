package com.velledex.agent.messaging.model;

/**
 * The device's push token as the client sends it to the management console.
 */
public class FcmFromClient {
    /**
     * Null until setFcmToken is called.
     */
    private String fcmToken;

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
