package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

import java.util.Arrays;

/**
 * Off-net probe result; dns and connect stay null unless the reply fills them.
 */
public class TestOffNetResponse extends Response {

    public boolean on_net;
    public String[] dns;
    public String[] connect;

    /**
     * No-argument constructor, kept for building the object from a reply.
     */
    @SuppressWarnings("unused")
    public TestOffNetResponse() {
        super();
    }

    /**
     * Sets only the on-net flag, leaving dns and connect null.
     */
    public TestOffNetResponse(boolean on_net) {
        this.on_net = on_net;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " +
                "on_net=" + on_net +
                ", dns=" + Arrays.toString(dns) +
                ", connect=" + Arrays.toString(connect);
    }
}
