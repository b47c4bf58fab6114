package com.velledex.agent.messaging.model;

/**
 * Traffic of one domain as an agent reports it.
 */
public class DomainStatisticFromClient {
    private String domain;
    /**
     * A long, so totals above 2 GiB fit. It is 0 until set.
     */
    private long bytes;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
