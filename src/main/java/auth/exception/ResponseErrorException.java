/*
 * AkamaiException subtype wrapping an ErrorResponse, declared as a possible failure of
 * CasClient.send.
 */
package auth.exception;

import com.melvinor.akamai.exception.AkamaiException;

public class ResponseErrorException extends AkamaiException {

    public ResponseErrorException(ErrorResponse errorResponse) {
        super(errorResponse);
    }
}
