package app.prefs;

/**
 * Request types used by the CCPA code.
 */
public enum CcpaRequestType {
    CCPA_KNOW("know"),
    CCPA_DELETE("delete");

    public String value;

    CcpaRequestType(String val) {
        value = val;
    }
}
