/*
 * Contract for reading, saving and checking the list of client auths, and for setting a
 * ResultCallback.
 */
package auth.proxy;

import app.prefs.ResultCallback;

import com.velledex.agent.messaging.model.AgentAuthForClient;

import java.util.List;

public interface ClientAuthSource {

    public List<AgentAuthForClient> getAuths();

    public boolean saveAuths(List<AgentAuthForClient> proxyAuthList);

    public boolean hasAuths();

    public void setCallback(ResultCallback<Void> returnValue);

}
