package app.wifisecurity.dialog;

import app.permission.CallbackPermissionHandler;

/**
 * The callback that a {@link CallbackPermissionHandler} hands a permission result to.
 */
public abstract class PermissionCallback extends CallbackPermissionHandler.Callback {
}
