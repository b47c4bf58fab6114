/*
 * Mutable operation outcome: success starts false and message "Unknown"; succeed sets both and
 * returns this.
 */
package app.proxy;

/**
 * Result of proxy operation
 */
public class ProxyResult {
    public boolean success = false;
    public String message = "Unknown";
    public ProxyResult succeed(String message) {
        this.success = true;
        this.message = message;
        return this;
    }
}
