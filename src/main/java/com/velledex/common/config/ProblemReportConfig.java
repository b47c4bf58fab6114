/*
 * Configures the problem report form. It has four fields (body, name, email, description), each
 * with a default value and a show flag, plus a deep-link hostname and paths and a flag for sending
 * parameters in headers. validate enforces one rule per field, that a hidden field carries no
 * default text, checking body, name, description and email in that order and throwing on the first
 * breach. Every field starts with show set to true, so a freshly built config passes.
 */
package com.velledex.common.config;

import app.util.StringUtils;

/**
 * Configuration for the send problem report UI.
 */
public class ProblemReportConfig implements MoboConfigBase {

    /**
     * Public and mutable, so it can be read or replaced without the accessors; each pair of
     * newlines leaves a blank line between the three prompts.
     */
    @Deprecated
    public String body = "Which app(s) affected?\n\nHow often it occurs?\n\nAny other details you can share?";

    /**
     * The default value stored here is the name() of a customizable string constant rather than
     * display text; getDefaultValue passes it through LocalizedTextConfig.get.
     */
    private ProblemReportFieldConfig bodyField = new ProblemReportFieldConfig(LocalizedTextConfig.CustomizableStrings.hintProblemMoreContent.name(), true);

    /**
     * Each field gets its own instance, with a null default value and show set to true, so the
     * fields share no state.
     */
    private ProblemReportFieldConfig nameField = new ProblemReportFieldConfig();

    private ProblemReportFieldConfig emailField = new ProblemReportFieldConfig();

    private ProblemReportFieldConfig descriptionField = new ProblemReportFieldConfig();

    private boolean sendParamsViaHeaders = false;

    /**
     * Null until set; nothing in this class checks them.
     */
    private String deepLinkPathSendProblemReport = null;
    private String deepLinkPathProblemReportForm = null;
    private String deepLinkHostname = null;

    @Deprecated
    public String getBody() {
        return body;
    }

    public ProblemReportFieldConfig getBodyField() {
        return bodyField;
    }

    public String getDeepLinkHostname() {
        return deepLinkHostname;
    }

    public String getDeepLinkPathProblemReportForm() {
        return deepLinkPathProblemReportForm;
    }

    public String getDeepLinkPathSendProblemReport() {
        return deepLinkPathSendProblemReport;
    }

    public ProblemReportFieldConfig getDescriptionField() {
        return descriptionField;
    }

    public ProblemReportFieldConfig getEmailField() {
        return emailField;
    }

    public ProblemReportFieldConfig getNameField() {
        return nameField;
    }

    public boolean getSendParamsViaHeaders() {
        return sendParamsViaHeaders;
    }

    @Deprecated
    public void setBody(final String body) {
        this.body = body;
    }

    public void setBodyField(final ProblemReportFieldConfig bodyField) {
        this.bodyField = bodyField;
    }

    public void setDeepLinkHostname(final String deepLinkHostname) {
        this.deepLinkHostname = deepLinkHostname;
    }

    public void setDeepLinkPathProblemReportForm(final String deepLinkPathProblemReportForm) {
        this.deepLinkPathProblemReportForm = deepLinkPathProblemReportForm;
    }

    public void setDeepLinkPathSendProblemReport(final String deepLinkPathSendProblemReport) {
        this.deepLinkPathSendProblemReport = deepLinkPathSendProblemReport;
    }

    public void setDescriptionField(final ProblemReportFieldConfig descriptionField) {
        this.descriptionField = descriptionField;
    }

    public void setEmailField(final ProblemReportFieldConfig emailField) {
        this.emailField = emailField;
    }

    public void setNameField(final ProblemReportFieldConfig nameField) {
        this.nameField = nameField;
    }

    public void setSendParamsViaHeaders(final boolean sendParamsViaHeaders) {
        this.sendParamsViaHeaders = sendParamsViaHeaders;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Reads the raw defaultValue field directly, which the outer class may do with its nested
        // class's private members, rather than the localized result of getDefaultValue. For
        // example, a field with show false and a default value for which hasText reports text
        // makes this throw; setting show to true or clearing the value lets it pass. The default
        // bodyField already holds a key, so hiding it alone can trip this check.
        if (!bodyField.show && StringUtils.hasText(bodyField.defaultValue)) {
            throw new IllegalArgumentException("body cannot be hidden with a defaultValue");
        }
        if (!nameField.show && StringUtils.hasText(nameField.defaultValue)) {
            throw new IllegalArgumentException("name cannot be hidden with a defaultValue");
        }
        if (!descriptionField.show && StringUtils.hasText(descriptionField.defaultValue)) {
            throw new IllegalArgumentException("description cannot be hidden with a defaultValue");
        }
        if (!emailField.show && StringUtils.hasText(emailField.defaultValue)) {
            throw new IllegalArgumentException("email cannot be hidden with a defaultValue");
        }
    }

    public static class ProblemReportFieldConfig implements MoboConfigBase {
        private String defaultValue = null;
        private boolean show = true;

        public ProblemReportFieldConfig() {
            super();
        }

        public String getDefaultValue() {
            // Returns the stored value after it passes through LocalizedTextConfig.get, so
            // setDefaultValue followed by getDefaultValue need not give back the same string.
            return LocalizedTextConfig.get(this.defaultValue);
        }

        public boolean isShow() {
            return show;
        }

        public void setDefaultValue(final String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setShow(final boolean show) {
            this.show = show;
        }

        public ProblemReportFieldConfig(final String defaultValue, final boolean show) {
            super();
            this.defaultValue = defaultValue;
            this.show = show;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            // Accepts any combination; the rule on hidden fields with defaults is enforced by the
            // outer class's validate.
            return;
        }
    }
}
