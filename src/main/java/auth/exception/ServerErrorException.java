/*
 * Wraps an ErrorResponse; key rollover carries one as its request and passes it unchanged into
 * each retry.
 */
package auth.exception;

import com.melvinor.akamai.exception.AkamaiException;

public class ServerErrorException extends AkamaiException {

    public ServerErrorException(ErrorResponse errorResponse) {
        super(errorResponse);
    }
}
