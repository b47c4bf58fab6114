package net.jalvovia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

/**
 * The TLS host checks the HTTP client applies: certificate names (CN, then DNS alternative names,
 * with single-label wildcards) and public-key pins.
 */
public class SslHostCheckTest {

    /** Base64 SHA-256 of the test certificate's SubjectPublicKeyInfo. */
    private static final String PIN = "0jGRdQmhfUM7t+0hChSvAm6NLuKNrQSStRRB4A9Sj7A=";

    /**
     * The relative resource name resolves inside this class's package.
     */
    private static X509Certificate cert() throws Exception {
        try (InputStream in = SslHostCheckTest.class.getResourceAsStream("host-check.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void wildcardCoversExactlyOneLabel() {
        assertTrue(SslClient.matchesHostname("a.example.com", "*.example.com"));
        // Case and the trailing space are ignored when names are compared.
        assertTrue(SslClient.matchesHostname("API.Example.com ", "api.example.com"));
        // A wildcard stands for one label only: neither a deeper name nor the bare domain matches.
        assertFalse(SslClient.matchesHostname("a.b.example.com", "*.example.com"));
        assertFalse(SslClient.matchesHostname("example.com", "*.example.com"));
    }

    @Test
    public void certificateNamesAndPins() throws Exception {
        X509Certificate c = cert();
        assertTrue(SslClient.certMatchesHost("api.test", c));
        assertTrue(SslClient.certMatchesHost("dns.svc.test", c));
        assertFalse(SslClient.certMatchesHost("evil.test", c));

        Certificate[] chain = {c};
        Set<String> pins = Collections.singleton(PIN);
        assertTrue(SslClient.matchesPinnedKey("api.test", pins, chain));
        // A null pin set accepts the chain without checking keys.
        assertTrue(SslClient.matchesPinnedKey("api.test", null, chain));
        assertFalse(SslClient.matchesPinnedKey("api.test", Collections.singleton("AAAA"), chain));
        // A matching pin still fails for a host the certificate does not name.
        assertFalse(SslClient.matchesPinnedKey("evil.test", pins, chain));
    }
}
