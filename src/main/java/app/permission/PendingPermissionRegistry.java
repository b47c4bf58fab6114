/*
 * Singleton map from request id to the handlers waiting on that prompt; PermissionPrompter fills
 * it and scans it so a permission already pending is not prompted again.
 */
package app.permission;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public enum PendingPermissionRegistry {
    INSTANCE;

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(PendingPermissionRegistry.class.getSimpleName());

    public final ConcurrentHashMap<Integer, List<PermissionHandler>> pendingHandlers = new ConcurrentHashMap<>();
}
