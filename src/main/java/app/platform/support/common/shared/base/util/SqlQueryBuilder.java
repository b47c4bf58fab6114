package app.platform.support.common.shared.base.util;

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
import app.sps.auth.SpsAuthApi;
import app.sps.auth.SpsAuthManager;
import f.g.q.client.ClientInfo;

/**
 * Builds the server APIs that the module provides; a failure to build one is reported as a
 * WrappedException, so the provider can fall back to its stand-in.
 */
public final class SqlQueryBuilder {

    private SqlQueryBuilder() {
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
}
