/*
 * Base class that gives its subclasses a fixed Context, set once at construction.
 */
package app.permission;

import android.content.Context;

abstract public class ContextPermissionBase {

    final public Context context;

    public ContextPermissionBase(Context context) {
        this.context = context;
    }

}
