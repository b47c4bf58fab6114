/*
 * Signals a billing failure whose message is just the name of its ErrorType constant.
 */
package com.velledex.agent.messaging.model;

/**
 * Extends Throwable directly rather than Exception, so catch (Exception e) does not catch it.
 */
public class BillingError extends Throwable {
	public enum ErrorType {
		INVALID_PRODUCT,
		INVALID_PRODUCT_LICENSE,
		DUPLICATE_PRODUCT_LICENSE,
		EXISTING_LICENSE_HIGHER_LEVEL,
		EXISTING_LICENSE_SAME_LEVEL,
		ACTIVE_LICENSE_NOT_FOUND
	}

    private static final long serialVersionUID = 1L;
    private ErrorType errorType;

    public BillingError() {
    }

    public ErrorType getErrorType() {
        return this.errorType;
    }

    /**
     * Both message methods call getErrorType().name(), so errorType must be set first; the no-arg
     * constructor leaves it null, which would throw NullPointerException here.
     */
    @Override
    public String getLocalizedMessage() {
        return getErrorType().name();
    }

    @Override
    public String getMessage() {
        return getErrorType().name();
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public BillingError(ErrorType errorType) {
        this.errorType = errorType;
    }
}
