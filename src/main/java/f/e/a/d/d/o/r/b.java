package f.e.a.d.d.o.r;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Small shared helpers that the callers name under this short class: broadcasts and pending
 * intents.
 */
public final class b {

    private b() {
    }

    /** Sends the intent as a broadcast to the app's registered receivers. */
    public static void v0(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /** The flag that newer platforms require on every pending intent. */
    public static int P() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /** A pending intent that sends the broadcast. */
    public static PendingIntent h0(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | P());
    }

    /** A pending intent that starts the activity. */
    public static PendingIntent g0(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags | P());
    }

    /** A mutable copy of the drawable tinted with the colour. */
    public static android.graphics.drawable.Drawable y0(android.graphics.drawable.Drawable drawable, int color) {
        android.graphics.drawable.Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /** Whether the colour is dark, so that light text or icons read on it. */
    public static boolean Y(int color) {
        double luminance = (0.299 * android.graphics.Color.red(color) + 0.587 * android.graphics.Color.green(color)
                + 0.114 * android.graphics.Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    /** Shows the drawable in the image view, tinted with the colour given in hex. */
    public static void z0(android.widget.ImageView view, int drawableId, String colorHex) {
        view.setImageDrawable(y0(view.getResources().getDrawable(drawableId), android.graphics.Color.parseColor(colorHex)));
    }

    /** Sets the drawable, tinted with the colour given in hex, as the view's background. */
    public static void A0(android.view.View view, int drawableId, String colorHex) {
        view.setBackground(y0(view.getResources().getDrawable(drawableId), android.graphics.Color.parseColor(colorHex)));
    }

    /** The SELECT statement for the table, columns and clauses; null clauses are left out. */
    public static String u(String table, String[] columns, String where, String groupBy,
            String having, String orderBy, String limit) {
        return android.database.sqlite.SQLiteQueryBuilder.buildQueryString(false, table, columns,
                where, groupBy, having, orderBy, limit);
    }

    /** Null-safe equality. */
    public static boolean E(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whole days in the given milliseconds (days since the epoch for a time point). */
    public static long U(long millis) {
        return java.util.concurrent.TimeUnit.MILLISECONDS.toDays(millis);
    }

    /** A pending intent that starts the service. */
    public static PendingIntent j0(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, flags | P());
    }

    /**
     * Whether this app may set up its VPN: true while its own tunnel is up or starting, and
     * otherwise only when no other app's VPN network is up.
     */
    public static boolean g(Context context, org.slf4j.Logger logger, app.prefs.ServiceState2 state) {
        if (state == app.prefs.ServiceState2.STARTED || state == app.prefs.ServiceState2.STARTING) {
            return true;
        }
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        for (android.net.Network network : cm.getAllNetworks()) {
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                logger.warn("Another VPN is established: {}", network);
                return false;
            }
        }
        return true;
    }
}
