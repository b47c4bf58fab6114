package net.rallaro.channel;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A channel participant driven by a selector loop and assigned to a worker by index.
 */
public interface Selectable {

    boolean handleSelection(SelectionKey key);

    void reset();

    void updateSelector(Selector selector);

    boolean isReadable();

    boolean isWritable();

    void process();

    int getWorkerIndex();

    void setWorkerIndex(int workerIndex);

    boolean isIdle();

    boolean isPending();

    Long getTimeout();

    boolean isOpen();

    boolean isClosed();

    void expire();

    boolean isInterested();

    void flush();

    void cancel();

    void close();

    boolean isStopped();

    void open(Registration registration) throws IOException;

    boolean isAccepting();

    /**
     * Pairs the selector a channel registers with and the key registry.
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
