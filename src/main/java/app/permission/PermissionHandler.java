/*
 * Base handler for one permission request. The prompter sets requestId and requestedPermission
 * before showing the prompt, and logResult logs them against the returned result; the location and
 * Wi-Fi scan subclasses call it before their own handling.
 */
package app.permission;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class PermissionHandler {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(PermissionHandler.class.getName());

    public int requestId;
    public String requestedPermission;

    public void logResult(int requestCode, String permission, int result) {
        logger.warn("requestedPermission=" + requestedPermission + " requestId=" + requestId + " requestCode=" + requestCode + " permission=" + permission + " grantResult=" + result);
    }
}
