/*
 * Identifies a cache file by its key string. Equality and hashing use only fileKey, so size and
 * timestamp do not affect whether two keys match, and they appear only in toString.
 */
package app.cache.model;

import app.util.FormatHelper;

public class CacheFileKey {
    public final String fileKey;
    public final Long size;
    public final long timestamp;

    public CacheFileKey(String fileKey, Long size, long timestamp) {
        this.fileKey = fileKey;
        this.size = size;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        // With a non-null fileKey, another CacheFileKey with an equal string matches. With a null
        // fileKey, it falls back to identity, so that key equals only itself.
        return ((obj instanceof CacheFileKey) && this.fileKey != null) ? this.fileKey.equals(((CacheFileKey) obj).fileKey) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashes the same way equals compares: by fileKey when set, by identity otherwise.
        return this.fileKey != null ? this.fileKey.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        return FormatHelper.newBuilder("Filekey=").append(this.fileKey).append(" size=").append(this.size).append(" timestamp=").append(this.timestamp).toString();
    }
}
