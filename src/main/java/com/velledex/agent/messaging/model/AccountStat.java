/*
 * Carries one usage statistic for an account as a Serializable bean with plain accessors and no
 * validation. It holds the user, app type, uid, URL, cache and online flags, the read-cache mode,
 * and the source and source version of the statistic.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class AccountStat  implements Serializable {

	private static final long serialVersionUID = 1L;
    private  String user;
    private  String appType;
    /**
     * uid, usedCache and online are wrapper types, so each can be null when unset; unboxing a null
     * getUsedCache() or getOnline() into a boolean throws NullPointerException.
     */
    private  Integer uid;
    private  String  url;

    private  Boolean  usedCache;
    private  Boolean  online;
    /**
     * readCacheMode is free text, and nothing here restricts which values it may take.
     */
    private  String  readCacheMode;

    private  String  statSource;
    private  String  statSourceVersion;

    public String getAppType() {
        return appType;
    }

    public Boolean getOnline() {
        return online;
    }

    public String getReadCacheMode() {
        return readCacheMode;
    }

    public String getStatSource() {
        return statSource;
    }

    public String getStatSourceVersion() {
        return statSourceVersion;
    }

    public Integer getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getUsedCache() {
        return usedCache;
    }

    public String getUser() {
        return user;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public void setReadCacheMode(String readCacheMode) {
        this.readCacheMode = readCacheMode;
    }

    public void setStatSource(String statSource) {
        this.statSource = statSource;
    }

    public void setStatSourceVersion(String statSourceVersion) {
        this.statSourceVersion = statSourceVersion;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsedCache(Boolean usedCache) {
        this.usedCache = usedCache;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
