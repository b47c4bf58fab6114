package net.rallaro.channel;

/**
 * Marker type passed to selectables as their dispatcher.
 */
public interface ChannelContext {

}
