/*
 * Holds one user-defined property: its internal name, display label, friendly name and whether it
 * is required; validate checks only the label.
 */
package com.velledex.common.config;

public class UserDefinedProperty
implements MoboConfigBase {
    private static final int PROPERTY_LABEL_MAX_LEN = 20;
    private static final long serialVersionUID = 626758387865579149L;
    private boolean _required;
    private String _propertyLabel;
    private String _propertyName;
    private String _propertyFriendlyName;

    public String getPropertyFriendlyName() {
        return this._propertyFriendlyName;
    }

    public String getPropertyLabel() {
        return this._propertyLabel;
    }

    public String getPropertyName() {
        return this._propertyName;
    }

    public boolean isRequired() {
        return this._required;
    }

    public void setPropertyFriendlyName(String friendlyName) {
        this._propertyFriendlyName = friendlyName;
    }

    public void setPropertyLabel(String propertyLabel) {
        this._propertyLabel = propertyLabel;
    }

    public void setPropertyName(String propertyName) {
        this._propertyName = propertyName;
    }

    public void setRequired(boolean required) {
        this._required = required;
    }

    /**
     * Passes the label with the limit of 20 held in PROPERTY_LABEL_MAX_LEN; the name, friendly
     * name and required flag are not checked.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        ConfigUtils.validateFieldLength("propertyLabel", this._propertyLabel, 20);
    }
}
