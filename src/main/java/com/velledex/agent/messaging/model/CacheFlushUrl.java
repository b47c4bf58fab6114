/*
 * Serializable pair of a cache flush mode and a URL expiration, with equals and hashCode based on
 * both values, so two instances holding equal values compare equal.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class CacheFlushUrl implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private CacheFlushMode flushMode;
    
    private UrlExpiration urlExpiration;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CacheFlushUrl other = (CacheFlushUrl) obj;
        // Enum constants are singletons, so comparing identity is enough, and it also covers null
        // on either side.
        if (flushMode != other.flushMode)
            return false;
        // Two null expirations count as equal, while a null on only one side does not.
        if (urlExpiration == null) {
            if (other.urlExpiration != null)
                return false;
        } else if (!urlExpiration.equals(other.urlExpiration))
            return false;
        return true;
    }

    public CacheFlushMode getFlushMode() {
        return flushMode;
    }

    public UrlExpiration getUrlExpiration() {
        return urlExpiration;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0 here, which matches equals treating two nulls as equal, so equal
        // objects always give the same hash.
        result = prime * result + ((flushMode == null) ? 0 : flushMode.hashCode());
        result = prime * result + ((urlExpiration == null) ? 0 : urlExpiration.hashCode());
        return result;
    }

    public void setFlushMode(CacheFlushMode flushMode) {
        this.flushMode = flushMode;
    }

    public void setUrlExpiration(UrlExpiration urlExpiration) {
        this.urlExpiration = urlExpiration;
    }

}
