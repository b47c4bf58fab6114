/*
 * Groups what runs before a submit: a handler name or a navigation parser, a response handler, and
 * separate submit and extender transforms. validate first rejects a config that sets both handler
 * and navigation, then validates each nested config that is not null.
 */
package com.velledex.common.config;

/**
 * Config for actions to perform before submit.
 *
 */
public class PreSubmitProcessingConfig implements MoboConfigBase {

    private static final long serialVersionUID = 2569725325050440089L;

    private WriteRequestConfig.TransformsConfig extenderTransforms;

    private String handler;

    private VariableParserConfig navigation;

    private ResponseHandlerConfig responseHandler;

    private WriteRequestConfig.TransformsConfig submitTransforms;

    public WriteRequestConfig.TransformsConfig getExtenderTransforms() {
        return extenderTransforms;
    }

    public String getHandler() {
        return handler;
    }

    public VariableParserConfig getNavigation() {
        return navigation;
    }

    public ResponseHandlerConfig getResponseHandler() {
        return responseHandler;
    }

    public WriteRequestConfig.TransformsConfig getSubmitTransforms() {
        return submitTransforms;
    }

    /**
     * The parameter name differs, but the value lands in extenderTransforms, the same field that
     * getExtenderTransforms returns.
     */
    public void setExtenderTransforms(final WriteRequestConfig.TransformsConfig preTransformsConfig) {
        extenderTransforms = preTransformsConfig;
    }

    public void setHandler(final String handler) {
        this.handler = handler;
    }

    public void setNavigation(final VariableParserConfig navigation) {
        this.navigation = navigation;
    }

    public void setResponseHandler(final ResponseHandlerConfig responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setSubmitTransforms(final WriteRequestConfig.TransformsConfig submitTransforms) {
        this.submitTransforms = submitTransforms;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Runs before any nested check, so a config with both set fails with this message even if
        // a nested config is also invalid; setting neither is allowed.
        if (handler != null && navigation != null) {
            throw new IllegalArgumentException("Handler and Navigation not supported");
        }
        // Nested checks run in the order response handler, submit transforms, extender transforms,
        // navigation, and the first exception thrown ends validation.
        if (responseHandler != null) {
            responseHandler.validate();
        }
        if (submitTransforms != null) {
            submitTransforms.validate();
        }
        if (extenderTransforms != null) {
            extenderTransforms.validate();
        }
        if (navigation != null) {
            navigation.validate();
        }
    }

}
