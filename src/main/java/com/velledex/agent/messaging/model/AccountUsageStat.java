/*
 * Records an account's usage against its maximum, with a timestamp in milliseconds and an up flag,
 * as a Serializable bean.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class AccountUsageStat implements Serializable{

	private static final long serialVersionUID = 1L;
    private   Boolean    up;
    private   long       usage;
    private   long       dateTimeMillis;
    private   long       maxUsage;

    public long getDateTimeMillis() {
        return dateTimeMillis;
    }

    public long getMaxUsage() {
        return maxUsage;
    }

    public Boolean getUp() {
        return up;
    }

    public long getUsage() {
        return usage;
    }

    public void setDateTimeMillis(long dateTimeMillis) {
        this.dateTimeMillis = dateTimeMillis;
    }

    public void setMaxUsage(long maxUsage) {
        this.maxUsage = maxUsage;
    }

    public void setUp(Boolean up) {
        this.up = up;
    }

    public void setUsage(long usage) {
        this.usage = usage;
    }

    /**
     * This is the only constructor, and it sets just usage and maxUsage; up stays null and
     * dateTimeMillis stays 0 until their setters are called.
     */
    public AccountUsageStat(long usage, long maxUsage) {
        super();
        this.usage    = usage;
        this.maxUsage = maxUsage;
    }
}
