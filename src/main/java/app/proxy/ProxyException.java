/*
 * Checked exception for proxy setup failures, carrying a message and optionally its cause.
 */
package app.proxy;

/**
 * Proxy exception class
 */
public class ProxyException extends Exception {

    public ProxyException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ProxyException(String detailMessage) {
        super(detailMessage);
    }

}
