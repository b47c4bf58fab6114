/*
 * Declares a check of an HTTPS connection against known pins.
 */
package app.net.callbacks;

import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public interface HostVerifier {
    boolean verify(HttpsURLConnection connection, Set<String> knownPins);
}
