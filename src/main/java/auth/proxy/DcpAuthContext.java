/*
 * Specializes the proxy authentication context for DCP, using the manager's forwarding
 * configuration and the client auths. The constructor records each auth's DCP realm, and release
 * loads header names and the status code from the configuration through setHeaders. isReusable and
 * toString read the AOID from the auth source's preferences, so the source must be a
 * ClientAuthBase. toString adds the first realm, the AOID as username and a masked password to the
 * base text.
 */
package auth.proxy;

import app.prefs.PrefKey;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import com.velledex.agent.messaging.model.AgentAuthForClient;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import org.slf4j.Logger;

/**
 * AuthenticationContext for DCP authentication.
 */
public class DcpAuthContext extends BaseAuthContext {
    /**
     * BaseAuthContext also logs through this logger.
     */
    public static final Logger logger2 = LoggerProvider.INSTANCE.loggerFactory.getLogger(DcpAuthContext.class.getName());

    public final DataCompressionProxyManager dcpManager;
    /**
     * Realms in the same order as the auths; null if getAuths returned null at construction, and
     * not refreshed afterwards.
     */
    public List<String> realms;

    /**
     * Create an authentication context used to authenticate with a proxy
     *
     * @param token source of the client auths
     * @param manager provider of the DCP configuration
     */
    public DcpAuthContext(ClientAuthSource token, final DataCompressionProxyManager manager) {
        super(token);
        this.dcpManager = manager;

        List<AgentAuthForClient> auths = token.getAuths();
        if (auths != null) {
            // realms stays null when there are no auths.
            this.realms = new ArrayList<>();
            for (AgentAuthForClient auth : auths) {
                this.realms.add(auth.getDcpRealm());
            }
        } else {
            DcpAuthContext.logger2.debug("auth not available in prefs");
        }
    }

    @Override
    public boolean isReusable() {
        // The cast throws ClassCastException for any source that is not a ClientAuthBase.
        // String.valueOf turns the AOID into a decimal string, so a stored -1 gives "-1" and makes
        // the context not reusable, as does a source without auths.
        String aoid = String.valueOf(((ClientAuthBase) authSource).prefs.getLong(PrefKey.AOID));
        return aoid != null && !"-1".equals(aoid) && authSource.hasAuths();
    }

    /**
     * Always throws, so that the default HostnameVerifier is used.
     *
     * @param hostname
     * @return the hostname verifier.
     */
    @Override
    public HostnameVerifier getHostnameVerifier(String hostname) throws WrappedException {
        throw new WrappedException("Use default");
    }


    @Override
    public void release() {
        try {
            // The status code is passed twice, once as its decimal string for the expected info
            // header value. A WrappedException here leaves the headers as they were, but an
            // IllegalStateException from setHeaders still propagates.
            DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig();
            setHeaders(dcpConfig.getAuth().getRequests().getHeader(),
                    dcpConfig.getAuth().getNoauth().getHeader(),
                    dcpConfig.getAuth().getNoauth().getExtraHeader(),
                    String.valueOf(dcpConfig.getAuth().getNoauth().getStatusCode()),
                    dcpConfig.getAuth().getNoauth().getStatusCode());
        } catch (WrappedException ex) {
        }
    }

    @Override
    public String toString() {
        String aoid = String.valueOf(((ClientAuthBase) authSource).prefs.getLong(PrefKey.AOID));

        // Only the first realm is looked up. The matching auth is the first one with an equal
        // realm; auth is reset to null after each mismatch, so ending the loop without a match
        // leaves it null.
        String realm = null;
        Iterator<String> iterator = realms != null ? realms.iterator() : null;
        if (iterator != null && iterator.hasNext()) {
            realm = iterator.next();
        }
        String username = "";
        String password = "";

        if (aoid != null) {
            username = aoid;
        }
        AgentAuthForClient auth = null;

        if (realm != null) {
            List<AgentAuthForClient> auths = authSource.getAuths();
            if (auths != null) {
                Iterator<AgentAuthForClient> iter = auths.iterator();
                while (iter.hasNext()) {
                    auth = iter.next();
                    if (auth.getDcpRealm().equals(realm)) {
                        break;
                    } else {
                        auth = null;
                    }
                }
                if (auth == null) {
                    logger2.error("AuthenticationContext, getAgentAuthForRealm realm mismatch for realm={}", realm);
                }
            } else {
                logger2.error("AuthenticationContext, getAgentAuthForRealm authsForClient is null");
            }
            logger2.debug("authXXX: found auth {}", auth);
            if (auth != null) {
                // Only a mask of the password is included in the returned string.
                password = auth.getDcpPassword() != null ? "****" : null;
            }
            // An auth without a DCP password, or no matching auth, gives an empty password field.
            if (password == null) {
                password = "";
            }
        } else {
            realm = "";
        }

        return new StringBuilder(super.toString()).append("expectedRealm=").append(realm).append('\n')
                .append("username=").append(username).append('\n')
                .append("password=").append(password).append('\n').toString();
    }

    @Override
    public String getId() {
        // Supplies no identifier; getUserAgent likewise returns null.
        return null;
    }

    @Override
    public String getUserAgent() {
        return null;
    }

}
