/*
 * Holds request exception types; RequestTimeoutException extends RequestException, so catching the
 * latter also catches timeouts.
 */
package app.cache.forwarding;

public interface RequestErrors {

    public static class RequestException extends Exception {
        public RequestException(String s) {
            super(s);
        }
    }

    public static class RequestTimeoutException extends RequestException {
        public RequestTimeoutException(String s) {
            super(s);
        }
    }

}
