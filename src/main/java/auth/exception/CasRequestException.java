/*
 * AkamaiException subtype created from either a plain message or an ErrorResponse, and declared by
 * CasClient.send.
 */
package auth.exception;

import com.melvinor.akamai.exception.AkamaiException;

public class CasRequestException extends AkamaiException {

    public CasRequestException(String message) {
        super(message);
    }
	
    public CasRequestException(ErrorResponse errorResponse) {
        super(errorResponse);
    }
}
