package app.prefs;

/** Device security types **/

public enum SecurityMode {

    /**
     * The only security mode defined.
     */
    SECURE_WIFI,
}
