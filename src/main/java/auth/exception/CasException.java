/*
 * AkamaiException subtype built from a cause, from a message with a cause, or from an
 * ErrorResponse; CasClient.send declares it.
 */
package auth.exception;

import com.melvinor.akamai.exception.AkamaiException;

public class CasException extends AkamaiException {

    public CasException(Throwable cause) {
        super(cause);
    }

    public CasException(String message, Throwable cause) {
        super(message, cause);
    }

    public CasException(ErrorResponse errorResponse) {
        super(errorResponse);
    }
}
