package app.cache.manager.v4;

import android.os.Build;

/**
 * Platform differences that the services follow.
 */
public final class CompatAndroid {

    /**
     * From Android 8 a service started with startForegroundService must go foreground, so the
     * services always do.
     */
    public static final boolean alwaysForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /**
     * Constants only, so it is never instantiated.
     */
    private CompatAndroid() {
    }
}
