package app.client.di.manager;

/**
 * Asks the user for a runtime permission on behalf of code that found it missing.
 */
public interface PermissionRequester {

    void requestPermission(String permission);
}
