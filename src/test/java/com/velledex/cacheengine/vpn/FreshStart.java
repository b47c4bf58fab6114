package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's start as a new process makes it, for this test's application: Robolectric runs all
 * test classes in one JVM, so the start's statics (CacheUtilities' module, built once, with the
 * first test's application and folders; the loaded config) are cleared first, then the
 * application's onCreate runs again (initApplication, then the component).
 */
public final class FreshStart {
    private FreshStart() {
    }

    public static VpnApplication run() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        // The field is looked up by name; renaming it in CacheUtilities makes this throw
        // NoSuchFieldException.
        Field module = CacheUtilities.class.getDeclaredField("module");
        module.setAccessible(true);
        // The receiver is null because the field is static.
        module.set(null, null);
        MoboConfigInstance.reset();
        // This must come after both resets, or onCreate reuses the earlier test's module and
        // config.
        app.onCreate();
        return app;
    }
}
