package app.sql;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;

import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;

import app.cache.error.WrappedException;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.PreferenceReader;
import app.cas.protocol.CasApi;
import app.cas.protocol.CasClient;
import app.console.DnsStatsTracker;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.sps.auth.SpsAuthApi;
import app.sps.auth.SpsAuthManager;
import f.g.q.client.ClientInfo;

import org.slf4j.Logger;

/**
 * SELECT statements for the statistics queries, and the series names shown beside them; also the
 * server API builders of the module (a failure to build one is reported as a WrappedException, so
 * the provider can fall back to its stand-in), the screens' colour check and the VPN service's
 * intent and connection helpers, which the callers import under this name.
 */
public final class SqlQueryBuilder {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SqlQueryBuilder() {
    }

    /** The SELECT statement for the table, columns and clauses; null clauses are left out. */
    public static String buildSelect(String table, String[] columns, String where, String groupBy,
            String having, String orderBy, String limit) {
        // The leading false builds a plain SELECT without DISTINCT. Every clause goes into the
        // statement exactly as written, with no quoting or binding, so values inside where or
        // having must already be in SQL form.
        return SQLiteQueryBuilder.buildQueryString(false, table, columns, where, groupBy, having,
                orderBy, limit);
    }

    /**
     * Same arguments and the same statement as buildSelect.
     */
    public static String select(String table, String[] columns, String where, String groupBy,
            String having, String orderBy, String limit) {
        return buildSelect(table, columns, where, groupBy, having, orderBy, limit);
    }

    /** The text trimmed, or the empty text for null. */
    public static String format(String text) {
        // Null becomes the empty text, so callers can append or compare the result without a null
        // check.
        return text == null ? "" : text.trim();
    }

    public static CasApi createCasApi(BuilderAPI builder, ParserAPI parser, Validator validator,
                                      HostVerifier verifier, Connector connector) throws WrappedException {
        try {
            return new CasClient(builder, parser, validator, verifier, connector);
        } catch (RuntimeException e) {
            throw new WrappedException(e);
        }
    }

    public static SpsAuthApi createSpsAuthApi(PreferencesApi prefs, ClientInfo config, ParserAPI parser,
                                              DnsStatsTracker serializer, PreferenceReader handler,
                                              ProxyControlBase task) throws WrappedException {
        try {
            return new SpsAuthManager(prefs, config, parser, serializer, handler, task);
        } catch (RuntimeException e) {
            throw new WrappedException(e);
        }
    }

    /** Whether the colour is light, so that dark text or icons read on it. */
    public static boolean isLightColor(int color) {
        // Weighted sum of the 0 to 255 channels, divided by 255 to give 0 to 1; alpha is ignored.
        // Pure green gives 0.587 and counts as light; pure red gives 0.299 and counts as dark.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Mid-grey 128,128,128 gives about 0.502, so it just counts as light.
        return luminance >= 0.5;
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
