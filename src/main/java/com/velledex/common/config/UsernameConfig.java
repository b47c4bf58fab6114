/*
 * Holds the label and the default domain and username for a username prompt. A default may name an
 * environment variable between percent signs; getDefaultDomain and getDefaultUsername resolve it,
 * while the getUsername* getters return the raw text.
 */
package com.velledex.common.config;

public class UsernameConfig
implements MoboConfigBase {
    private static final int LABEL_MAX_LEN = 20;
    private static final long serialVersionUID = -6746725137872197642L;
    private static final String ENVVAR_INDICATOR = "%";
    private String usernameLabel = "Username:";
    private String usernameDefaultDomain = "";
    private String usernameDefaultUsername = "";

    /**
     * "%HOME%" becomes the value of HOME, or null if that variable is unset; text that does not
     * both start and end with '%' comes back unchanged. A lone "%" passes both tests and makes
     * substring(1, 0) throw, and null input throws NullPointerException.
     */
    public static String getDereferencedString(String str) {
        if (str.startsWith("%") && str.endsWith("%")) {
            str = System.getenv(str.substring(1, str.length() - 1));
        }
        return str;
    }

    public String getDefaultDomain() {
        return UsernameConfig.getDereferencedString(this.usernameDefaultDomain);
    }

    public String getDefaultUsername() {
        return UsernameConfig.getDereferencedString(this.usernameDefaultUsername);
    }

    public String getUsernameDefaultDomain() {
        return this.usernameDefaultDomain;
    }

    public String getUsernameDefaultUsername() {
        return this.usernameDefaultUsername;
    }

    public String getUsernameLabel() {
        return this.usernameLabel;
    }

    public void setUsernameDefaultDomain(String usernameDefaultDomain) {
        this.usernameDefaultDomain = usernameDefaultDomain;
    }

    public void setUsernameDefaultUsername(String usernameDefaultUsername) {
        this.usernameDefaultUsername = usernameDefaultUsername;
    }

    public void setUsernameLabel(String usernameLabel) {
        this.usernameLabel = usernameLabel;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        ConfigUtils.validateFieldLength("usernameLabel", this.usernameLabel, 20);
    }
}
