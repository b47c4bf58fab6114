/*
 * AkamaiException subtype carrying only a message; CasClient.send declares it.
 */
package auth.exception;

import com.melvinor.akamai.exception.AkamaiException;

public class CasMessageException extends AkamaiException {

    public CasMessageException(String message) {
        super(message);
    }
}
