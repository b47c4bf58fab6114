package platform.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.prefs.ServiceState2;

import org.slf4j.Logger;

/**
 * Intent and connection helpers of the VPN service.
 */
public final class SqlQueryBuilder {

    private SqlQueryBuilder() {
    }

    /** Flags added to every activity intent the service starts; none are needed on this platform. */
    public static int extraActivityFlags() {
        return 0;
    }

    /** A pending intent that sends the broadcast. */
    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return f.e.a.d.d.o.r.b.h0(context, requestCode, intent, flags);
    }

    /** Whether this app's tunnel may be up: no other app's VPN is established. */
    public static boolean checkConnection(Context context, Logger logger, ServiceState2 state) {
        return f.e.a.d.d.o.r.b.g(context, logger, state);
    }
}
