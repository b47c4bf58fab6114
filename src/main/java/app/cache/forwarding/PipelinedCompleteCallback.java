/*
 * Marks the owner's request complete and then refreshes its stats. If the owner's connection still
 * has pipelined requests, it also flags that connection's pipelined request as complete.
 */
package app.cache.forwarding;

import app.prefs.ResultCallback;

public class PipelinedCompleteCallback implements ResultCallback {
    public final PassThroughHandler owner;

    public PipelinedCompleteCallback(PassThroughHandler owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Object result) {
        owner.requestComplete = true;
        // owner.state must be a ClientConnection, otherwise this cast throws.
        if (((ClientConnection) owner.state).hasPipelinedRequests()) {
            owner.logger.debug("Pipelined request: complete");
            ((ClientConnection) owner.state).logger.debug("Pipelined request: complete");
            ((ClientConnection) owner.state).pipelinedComplete = true;
        }
        owner.updateStats2();
    }
}
