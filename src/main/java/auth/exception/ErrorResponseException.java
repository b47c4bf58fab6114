/*
 * During key rollover it triggers onInvalidVersion(false) and ends that pass.
 */
package auth.exception;

import com.melvinor.akamai.exception.AkamaiException;

public class ErrorResponseException extends AkamaiException {

    public ErrorResponseException(ErrorResponse errorResponse) {
        super(errorResponse);
    }
}
