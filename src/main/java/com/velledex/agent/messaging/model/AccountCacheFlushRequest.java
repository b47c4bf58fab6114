/*
 * Pairs one account's server OID with the list of cache URLs to flush for it, as a plain bean with
 * no checks. The OID reads 0 and the list reads null until set.
 */
package com.velledex.agent.messaging.model;

import java.util.List;

public class AccountCacheFlushRequest {
    private long  accountServerOid;
    private List<CacheFlushUrl>  cacheUrls;

    public long getAccountServerOid() {
        return accountServerOid;
    }

    public List<CacheFlushUrl> getCacheUrls() {
        return cacheUrls;
    }

    public void setAccountServerOid(long accountServerOid) {
        this.accountServerOid = accountServerOid;
    }

    public void setCacheUrls(List<CacheFlushUrl> cacheUrls) {
        this.cacheUrls = cacheUrls;
    }
}
