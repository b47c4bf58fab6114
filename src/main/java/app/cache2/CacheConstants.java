/*
 * Shared constants: file name parts the cache reserves, and the host and the http-or-https URL
 * prefix of the internal handler, built from the product's normalized name.
 */
package app.cache2;

import f.g.q.client.ProductName;

public class CacheConstants {
    public static final String[] reservedNames = { "bdy", "reqhdr", "hdr", "body", "requestheaders",
            "responseheaders", "responsemapfile" };

    public static final String internalHost = "internal-handler." + ProductName.INSTANCE.normalizedName + ".com";
    public static final String internalUrlPattern = "https?://" + internalHost;
}
