/*
 * Holds three optional regular expressions (for the response body, the headers and a sub path),
 * two error message texts and four boolean flags. Each expression setter stores the raw string and
 * compiles it at once into its paired Pattern field, so a malformed expression fails with
 * PatternSyntaxException while the configuration is being set, not later when it is matched.
 * validate requires only that at least one of the three raw expression strings is non-null.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;

/**
 * Describes how the result of a submit form request is detected.
 * <p>At least one of the headers, body or sub path patterns must be set.
 */
public class ResponseInterpreterConfig implements MoboConfigBase {
    private static final long serialVersionUID = -5466478218172276594L;

    private String      body;
    private Pattern     bodyPattern;
    private boolean     conflictCase;
    /**
     * These defaults apply until the setters replace them; no validation step checks either
     * message.
     */
    private String      errorMsg = "FAILED";
    private String      verboseErrorMsg = "Submit Form Request Failed";

    private String      headers;
    private Pattern     headersPattern;
    private String      subPath;
    private Pattern     subPathPattern;

    private boolean     retryRequest = false;

    private boolean     isFormPostback = false;

    private boolean     manualResolution = false;

    public String getBody() {
        return body;
    }

    public Pattern getBodyPattern() {
        return bodyPattern;
    }

    public boolean getConflictCase() {
        return conflictCase;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getHeaders() {
        return headers;
    }

    public Pattern getHeadersPattern() {
        return headersPattern;
    }

    public boolean getIsFormPostback() {
        return isFormPostback;
    }

    public boolean getManualResolution() {
        return manualResolution;
    }

    public boolean getRetryRequest() {
        return retryRequest;
    }

    public String getSubPath() {
        return subPath;
    }

    public Pattern getSubPathPattern() {
        return subPathPattern;
    }

    public String getVerboseErrorMsg() {
        return verboseErrorMsg;
    }

    /**
     * The raw string and its compiled Pattern are updated together here, and the setters are the
     * only place the two fields are kept in step.
     */
    public void setBody(String body) {
        this.body = body;
        this.bodyPattern = Pattern.compile(body);
    }

    public void setConflictCase(boolean conflictCase) {
        this.conflictCase = conflictCase;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
        this.headersPattern = Pattern.compile(headers);
    }

    public void setIsFormPostback(boolean isFormPostback) {
        this.isFormPostback = isFormPostback;
    }

    public void setManualResolution(boolean manualResolution) {
        this.manualResolution = manualResolution;
    }

    public void setRetryRequest(boolean retryRequest) {
        this.retryRequest = retryRequest;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
        this.subPathPattern = Pattern.compile(subPath);
    }

    public void setVerboseErrorMsg(String verboseErrorMsg) {
        this.verboseErrorMsg = verboseErrorMsg;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Only the raw strings are checked, so one non-null expression is enough: a config with
        // just headers set passes, and one with none of the three throws.
        if ((body == null) && (subPath == null) && (headers == null)) {
            throw new IllegalArgumentException("Response Interpreter Configuration missing regular " +
                "expression.");
        }
    }
}
