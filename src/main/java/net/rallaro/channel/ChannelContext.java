package net.rallaro.channel;

/**
 * The dispatcher selectables are handed to (TcpServer), which queues them on its workers.
 */
public interface ChannelContext {

    void dispatch(Selectable selectable);

}
