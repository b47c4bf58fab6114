/*
 * Keeps the client auth list, preferences, parser and callback that concrete auth sources fill,
 * and answers the ClientAuthSource queries from that list. saveAuths is left to subclasses, and an
 * empty list counts the same as no list.
 */
package auth.proxy;

import app.json.JsonParser;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.logging.LoggerProvider;

import com.velledex.agent.messaging.model.AgentAuthForClient;

import java.util.List;

import org.slf4j.Logger;

/**
 * Holds the client auths and related state for the application.
 */
public abstract class AuthSourceBase implements ClientAuthSource {


    public JsonParser config;
    public PreferencesApi prefs;
    public List<AgentAuthForClient> auths;
    public ResultCallback<Void> callback;

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(
            AuthSourceBase.class.getSimpleName());

    /**
     * Returns null rather than an empty list, so callers need only a null check.
     */
    @Override
    public List<AgentAuthForClient> getAuths() {
        if (auths != null && !auths.isEmpty()) {
            return auths;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasAuths() {
        return auths != null && !auths.isEmpty();
    }

    @Override
    public void setCallback(ResultCallback<Void> returnValue) {
        this.callback = returnValue;
    }
}
