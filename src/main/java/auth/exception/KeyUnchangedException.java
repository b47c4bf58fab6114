/*
 * Key rollover counts it as a failed try that never becomes the reported error.
 */
package auth.exception;

import com.melvinor.akamai.exception.AkamaiException;

public class KeyUnchangedException extends AkamaiException {
}
