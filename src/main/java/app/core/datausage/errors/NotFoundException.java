package app.core.datausage.errors;

/**
 * A statistics lookup found no data for what it was asked about.
 */
public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
