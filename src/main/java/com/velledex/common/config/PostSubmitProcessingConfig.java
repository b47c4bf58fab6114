/*
 * Groups what runs after a submit: a handler name, a response handler config and a set of extender
 * transforms. validate passes down to the two nested configs and lets their exceptions propagate;
 * the handler string is not checked.
 */
package com.velledex.common.config;

/**
 * Config for actions to perform after submit.
 * 
 */

public class PostSubmitProcessingConfig
        implements MoboConfigBase {
    
    private static final long serialVersionUID = -6890696457758574831L;

    private WriteRequestConfig.TransformsConfig extenderTransforms;

    private String handler;

    private ResponseHandlerConfig responseHandler;

    public WriteRequestConfig.TransformsConfig getExtenderTransforms() {
        return extenderTransforms;
    }

    public String getHandler() {
        return handler;
    }

    public ResponseHandlerConfig getResponseHandler() {
        return responseHandler;
    }

    public void setExtenderTransforms(final WriteRequestConfig.TransformsConfig extenderTransforms) {
        this.extenderTransforms = extenderTransforms;
    }

    public void setHandler(final String handler) {
        this.handler = handler;
    }

    public void setResponseHandler(final ResponseHandlerConfig responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // A null nested config counts as absent and is skipped rather than rejected.
        if (responseHandler != null) {
            responseHandler.validate();
        }
        if (extenderTransforms != null) {
            extenderTransforms.validate();
        }
    }
}
