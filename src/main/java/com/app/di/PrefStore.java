package com.app.di;

import app.prefs.ServiceState2;
import app.prefs.Transform;

/**
 * The live states that the preferences report at start: the network traffic redirecting state
 * (NETWORK_TRAFFIC_REDIRECTING_STATE) and, as a function, whether Wi-Fi privacy reporting is on
 * (IS_WIFI_PRIVACY_ON).
 */
public class PrefStore {

    /**
     * volatile, so a write on one thread is seen by readers on other threads.
     */
    public volatile ServiceState2 redirectingState;

    public volatile Transform wifiPrivacyState;
}
