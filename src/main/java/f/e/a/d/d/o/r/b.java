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
        // FLAG_IMMUTABLE exists from API 23; below that 0 is returned, so OR-ing it in leaves the
        // callers' flags unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /** A pending intent that sends the broadcast. */
    public static PendingIntent h0(Context context, int requestCode, Intent intent, int flags) {
        // Every pending intent built here carries the immutable flag on API 23 and up, whatever
        // flags the caller passes.
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | P());
    }

    /** A pending intent that starts the activity. */
    public static PendingIntent g0(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags | P());
    }

    /** A mutable copy of the drawable tinted with the colour. */
    public static android.graphics.drawable.Drawable y0(android.graphics.drawable.Drawable drawable, int color) {
        // mutate() stops the tint from reaching other drawables that share this one's state.
        android.graphics.drawable.Drawable tinted = drawable.mutate();
        // SRC_IN keeps the drawable's alpha shape and replaces its colour.
        tinted.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /** Whether the colour is dark, so that light text or icons read on it. */
    public static boolean Y(int color) {
        // Weighted channel sum scaled to 0..1: pure red gives 0.299, so dark; pure green gives
        // 0.587, so light.
        double luminance = (0.299 * android.graphics.Color.red(color) + 0.587 * android.graphics.Color.green(color)
                + 0.114 * android.graphics.Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    /** Shows the drawable in the image view, tinted with the colour given in hex. */
    public static void z0(android.widget.ImageView view, int drawableId, String colorHex) {
        // parseColor throws IllegalArgumentException when the colour string cannot be parsed.
        view.setImageDrawable(y0(view.getResources().getDrawable(drawableId), android.graphics.Color.parseColor(colorHex)));
    }

    /** Sets the drawable, tinted with the colour given in hex, as the view's background. */
    public static void A0(android.view.View view, int drawableId, String colorHex) {
        view.setBackground(y0(view.getResources().getDrawable(drawableId), android.graphics.Color.parseColor(colorHex)));
    }

    /** The SELECT statement for the table, columns and clauses; null clauses are left out. */
    public static String u(String table, String[] columns, String where, String groupBy,
            String having, String orderBy, String limit) {
        // Each clause is SQL text without its keyword, e.g. where "id = 3" becomes "WHERE id = 3".
        return android.database.sqlite.SQLiteQueryBuilder.buildQueryString(false, table, columns,
                where, groupBy, having, orderBy, limit);
    }

    /** Null-safe equality. */
    public static boolean E(Object a, Object b) {
        // Two nulls are equal; a null and a non-null are not.
        return a == null ? b == null : a.equals(b);
    }

    /** Whole days in the given milliseconds (days since the epoch for a time point). */
    public static long U(long millis) {
        // Truncates toward zero: 129,600,000 ms (1.5 days) gives 1, and -1 ms gives 0.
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
        // Checked first, since this app's own VPN network, once up, would otherwise count as
        // another VPN.
        if (state == app.prefs.ServiceState2.STARTED || state == app.prefs.ServiceState2.STARTING) {
            return true;
        }
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service nothing can be checked, so setup is allowed.
        if (cm == null) {
            return true;
        }
        // The first VPN-transport network ends the scan; a network whose capabilities are null is
        // skipped.
        for (android.net.Network network : cm.getAllNetworks()) {
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                logger.warn("Another VPN is established: {}", network);
                return false;
            }
        }
        return true;
    }

    /** The deep-link handler over the auth session's stored registration. */
    public static app.deeplink.DeeplinkHandler O(app.sps.auth.SpsAuthApi session) throws app.cache.error.WrappedException {
        // A null session fails here with a checked exception.
        if (session == null) {
            throw new app.cache.error.WrappedException("No auth session");
        }
        return new app.deeplink.DeeplinkHandler(session);
    }

    /**
     * The authenticator of the configured auth provider: one that probes for on-net blocking when
     * the provider names an on-net blocking service, the plain CAS authenticator otherwise.
     */
    public static f.g.m.v4.auth.AuthenticatorFactory J(app.prefs.PreferencesApi settings, app.cas.protocol.CasApi casApi,
            app.cas.protocol.CasSupportApi supportApi, app.sps.auth.SpsAuthApi session,
            app.cache.manager.ProxyControlBase notifier, com.melvinor.akamai.protocol.wirerepresentation.Validator validator,
            f.g.q.client.ClientInfo clientInfo, app.report.events.ReportEventListener listener,
            app.net.callbacks.HostVerifier verifier, net.jalvovia.util.DnsResolver resolver,
            app.net.callbacks.Connector connector, app.cache.ConnectionDetailsManager connectionDetails,
            net.jalvovia.util.SocketConnector.ConnectHooks hooks) throws app.cache.error.WrappedException {
        java.util.Map<String, com.velledex.common.config.AuthProviderConfig> providers =
                com.velledex.common.config.MoboConfigInstance.get().getGlobal().getAuthProvider();
        if (providers == null || providers.isEmpty()) {
            throw new app.cache.error.WrappedException("No auth provider configured");
        }
        // Only the first entry in the map's iteration order is used; any other providers are
        // ignored.
        com.velledex.common.config.AuthProviderConfig config = providers.values().iterator().next();
        // Null and empty both mean no on-net blocking service.
        if (config.getOnNetBlockingServiceType() != null && !config.getOnNetBlockingServiceType().isEmpty()) {
            return new app.auth.proxy.probe.OffNetAuthProvider(config.getType(), settings, casApi, supportApi, session,
                    notifier, validator, clientInfo, listener, verifier, resolver, connector, connectionDetails, hooks);
        }
        return new app.auth.cas.CasAuthenticator(config.getType(), settings, casApi, supportApi, session, notifier,
                validator, clientInfo, listener, verifier, resolver, connector, connectionDetails, hooks);
    }

    /** A cellular connection's data state and network type, such as "CONNECTED/LTE". */
    public static String l0(int state, int type) {
        String stateName;
        // The codes match TelephonyManager's DATA_ constants; any other value gives UNKNOWN.
        switch (state) {
            case 0: stateName = "DISCONNECTED"; break;
            case 1: stateName = "CONNECTING"; break;
            case 2: stateName = "CONNECTED"; break;
            case 3: stateName = "SUSPENDED"; break;
            default: stateName = "UNKNOWN"; break;
        }
        String typeName;
        // The codes match the NETWORK_TYPE_ constants, e.g. l0(2, 13) gives "CONNECTED/LTE"; 0, 19
        // and unlisted codes give UNKNOWN.
        switch (type) {
            case 1: typeName = "GPRS"; break;
            case 2: typeName = "EDGE"; break;
            case 3: typeName = "UMTS"; break;
            case 4: typeName = "CDMA"; break;
            case 5: typeName = "EVDO_0"; break;
            case 6: typeName = "EVDO_A"; break;
            case 7: typeName = "1xRTT"; break;
            case 8: typeName = "HSDPA"; break;
            case 9: typeName = "HSUPA"; break;
            case 10: typeName = "HSPA"; break;
            case 11: typeName = "IDEN"; break;
            case 12: typeName = "EVDO_B"; break;
            case 13: typeName = "LTE"; break;
            case 14: typeName = "EHRPD"; break;
            case 15: typeName = "HSPAP"; break;
            case 16: typeName = "GSM"; break;
            case 17: typeName = "TD_SCDMA"; break;
            case 18: typeName = "IWLAN"; break;
            case 20: typeName = "NR"; break;
            default: typeName = "UNKNOWN"; break;
        }
        return stateName + "/" + typeName;
    }

    /**
     * Shows the subscription dialog: icon, title and (HTML) message, one colored button and a
     * cancel link, each reported to the listener. The host argument is the caller's screen helper.
     */
    public static android.app.Dialog B0(android.app.Activity activity, String title, String message, int iconId,
            String buttonText, int buttonColor, int buttonTextColor, String cancelText,
            Object host, app.ui.listeners.SubscribeDialogListener listener) {
        // 16 dp in pixels, e.g. density 2.0 gives 32 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        android.widget.LinearLayout content = new android.widget.LinearLayout(activity);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        android.widget.TextView messageView = new android.widget.TextView(activity);
        // A null message shows as empty text.
        messageView.setText(message == null ? "" : android.text.Html.fromHtml(message));
        content.addView(messageView);
        android.widget.Button button = new android.widget.Button(activity);
        button.setText(buttonText);
        button.setBackgroundColor(buttonColor);
        button.setTextColor(buttonTextColor);
        button.setOnClickListener(new app.ui.listeners.SubscribeClickListener(listener));
        content.addView(button);
        android.widget.TextView cancel = new android.widget.TextView(activity);
        cancel.setText(cancelText);
        cancel.setGravity(android.view.Gravity.CENTER);
        cancel.setPadding(padding, padding, padding, padding);
        cancel.setOnClickListener(new app.ui.listeners.CancelClickListener(listener));
        content.addView(cancel);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setIcon(iconId)
                .setTitle(title)
                .setView(content)
                .setOnCancelListener(new app.ui.listeners.CancelListener(listener))
                .create();
        dialog.setOnDismissListener(new app.ui.listeners.DismissListener(listener));
        dialog.show();
        return dialog;
    }

    /** A telephony data activity as text, such as "IN" or "DORMANT". */
    public static String x(int direction) {
        // The codes match TelephonyManager's DATA_ACTIVITY_ constants.
        switch (direction) {
            case 0: return "NONE";
            case 1: return "IN";
            case 2: return "OUT";
            case 3: return "INOUT";
            case 4: return "DORMANT";
            default: return "UNKNOWN";
        }
    }

    /** A telephony phone type as text, such as "GSM". */
    public static String q0(int phoneType) {
        // The codes match TelephonyManager's PHONE_TYPE_ constants.
        switch (phoneType) {
            case 0: return "NONE";
            case 1: return "GSM";
            case 2: return "CDMA";
            case 3: return "SIP";
            default: return "UNKNOWN";
        }
    }

    /** Whether the active network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean E0(android.net.ConnectivityManager connectivityManager, org.slf4j.Logger logger) {
        // A null manager counts as not connected rather than throwing.
        android.net.NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected) {
            // The logged info is null when there is no active network.
            logger.debug("No connected network yet: {}", info);
        }
        return connected;
    }

    /**
     * Builds the CAS response parser over the JSON parser; the caller falls back to the
     * reflective parser when this throws.
     */
    public static com.melvinor.akamai.protocol.wirerepresentation.ParserAPI T(app.json.JsonParserImpl parser)
            throws app.cache.error.WrappedException {
        // Each call builds a new parser; nothing is cached.
        return new com.melvinor.akamai.protocol.wirerepresentation.CasResponseParser(parser);
    }

    /** The forwarding config for the current connection (rebuilt when update is set). */
    public static com.velledex.common.config.DataCompressionProxyForwardingConfig K(app.cache.CompressionProxyState state,
            app.prefs.PreferencesApi prefs, app.prefs.NetworkPolicy policy, boolean update) {
        // The connection info is read anew on each call.
        return state.proxyManager.getDcpConfig(update, state.getCurrentConnectionInfo(), prefs, policy);
    }
}
