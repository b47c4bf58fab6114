/*
 * Contract for anything a selector worker drives: registering with a selector, handling ready
 * keys, carrying its worker index, and reporting pause, timeout and completion state.
 * TcpServer.dispatch reads getWorkerIndex and writes back the chosen index through setWorkerIndex.
 */
package net.rallaro.channel;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public interface Selectable {

    boolean processKey(SelectionKey key);

    void onSelectorChanged(Selector selector);

    void register(Registration registration) throws IOException;

    int getWorkerIndex();

    void setWorkerIndex(int workerIndex);

    boolean isPaused();

    void unpause();

    void resume();

    boolean handlePipelinedRequest();

    boolean isServedFromCache();

    boolean isTunneled();

    boolean isConnected();

    Long getTimeout();

    boolean isConnectionTimedOut();

    void onTimeout();

    boolean hasTimedOut();

    boolean isTimedOut();

    boolean isFinished();

    void recycle();

    void cancel();

    void close();

    /**
     * Bundles the selector with the key registry passed to register(); TcpAcceptor uses only the
     * selector.
     */
    public static class Registration {
        public final ChannelKeyRegistry keyRegistry;
        public final Selector selector;

        public Registration(Selector selector, ChannelKeyRegistry registry) {
            this.selector = selector;
            this.keyRegistry = registry;
        }
    }
}
