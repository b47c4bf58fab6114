package com.melvinor.akamai.exception;

import com.melvinor.akamai.protocol.impl.Response;

import app.prefs.TextUtils2;

/**
 * Exception for failed service calls; may carry the parsed error body so callers can show its
 * title.
 */
public class AkamaiException
    extends Exception {

  public ErrorResponse errorResponse;

  public AkamaiException() {
    super();
  }

  public AkamaiException(ErrorResponse errorResponse) {
    super();
    this.errorResponse = errorResponse;
  }

  public AkamaiException(String detailMessage) {
    super(detailMessage);
  }

  public AkamaiException(Throwable cause) {
    super(cause);
  }

  public AkamaiException(String detailMessage, Throwable cause) {
    super(detailMessage, cause);
  }

  @Override
  @SuppressWarnings("WeakerAccess")
  public String getMessage() {
    // Prefers the error body's title; a null body or empty title falls back to the plain exception
    // message.
    if (errorResponse != null && TextUtils2.isNotEmptyString(errorResponse.title)) {
      return errorResponse.title;
    } else {
      return super.getMessage();
    }
  }




  /**
   * Error body fields; all stay null when the response omits them.
   */
  public static class ErrorResponse
      extends Response {

    @SuppressWarnings("unused")
    public String type;

    @SuppressWarnings("unused")
    public String title;

    @SuppressWarnings("unused")
    public String detail;

    @SuppressWarnings("unused")
    public String instance;
  }

}
