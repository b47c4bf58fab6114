/*
 * Verifies an HTTPS connection in two stages. First, the server chain must pass the platform
 * default trust manager for the connection's host and contain a certificate that matches that
 * host. Then the SHA-256 hash of some certificate's public key, Base64-encoded, must appear in a
 * pin set. That set is the caller's fingerprints when given, otherwise the single built-in pin.
 * hasTrustedCertificate and checkPins each fetch the chain again through getServerChain, which
 * turns CertificateException into SSLException so verify can handle every validation failure as
 * one exception type.
 */
package app.alerts;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import app.cache.error.WrappedException;
import app.console.MmcClient;
import app.logging.LoggerProvider;
import app.net.callbacks.HostVerifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import net.jalvovia.util.SslClient;

import org.slf4j.Logger;

public class CertificatePinVerifier implements HostVerifier {
    /**
     * The logger is named after MmcClient's simple name, so messages from this class appear under
     * that tag.
     */
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(MmcClient.class.getSimpleName());
    /**
     * The only built-in pin, used whenever verify receives null fingerprints.
     */
    public static final Set<String> trustedPins = Collections.singleton("nKWcsYrc+y5I8vLf1VGByjbt+Hnasjl+9h8lNKJytoE=");

    public final Set<String> pins;

    public CertificatePinVerifier() {
        this.pins = trustedPins;
    }

    @Override
    public boolean verify(HttpsURLConnection conn, Set<String> fingerprints) {
        boolean successful;

        try {
            X509TrustManagerExtensions trustManagerExtensions = new X509TrustManagerExtensions(SslClient.defaultTrustManager());
            successful = hasTrustedCertificate(trustManagerExtensions, conn);

            if (successful) {
                // checkPins either returns true or throws. A pin miss arrives as
                // SSLPeerUnverifiedException, a subclass of SSLException, and the catch below then
                // sets successful to false.
                checkPins(trustManagerExtensions, conn, fingerprints == null ? pins : fingerprints);
            }
        }
        catch (WrappedException ex) {
            logger.error("No trust manager found", ex);
            successful = false;
        }
        catch (SSLException ex) {
            logger.error("Validation failed", ex);
            successful = false;
        }

        if (successful) {
            // The logged fingerprints are the caller's argument, so null is logged when the
            // built-in pin was used.
            logger.debug("Certificate validated for: hostname={} fingerprints={}", conn.getURL().getHost(), fingerprints);
        }
        else {
            logger.error("Certificate validation failed for: hostname={} fingerprints={}", conn.getURL().getHost(), fingerprints);
        }

        return successful;
    }

    /**
     * Returns true as soon as any certificate in the validated chain matches the host according to
     * SslClient.certMatchesHost. An empty chain gives false. A chain the trust manager rejects
     * throws SSLException from getServerChain instead of returning.
     */
    public final boolean hasTrustedCertificate(X509TrustManagerExtensions trustManagerExtensions, HttpsURLConnection conn) throws SSLException {
        String host = conn.getURL().getHost();
        List<X509Certificate> chain = getServerChain(trustManagerExtensions, conn);

        for (Certificate cert : chain) {
            if (cert instanceof X509Certificate && SslClient.certMatchesHost(host, (X509Certificate) cert)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the server certificates into an X509Certificate array, which Arrays.copyOf requires
     * every element to fit. It then has the trust manager validate that array with auth type "RSA"
     * and the connection's host. The result is the chain the platform actually used for
     * verification, which can differ from the certificates the server sent.
     */
    public final List<X509Certificate> getServerChain(X509TrustManagerExtensions trustManagerExtensions, HttpsURLConnection conn) throws SSLException {
        Certificate[] certs = conn.getServerCertificates();
        X509Certificate[] chainHack = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
        String host = conn.getURL().getHost();
        List<X509Certificate> chain = new ArrayList<>();

        try {
            chain = trustManagerExtensions.checkServerTrusted(chainHack, "RSA", host);
        }
        catch (CertificateException ex) {
            throw new SSLException(ex);
        }

        return chain;
    }

    /**
     * Hashes each certificate's encoded public key with SHA-256, Base64-encodes it without line
     * breaks, and returns true at the first hash found in pins. One MessageDigest is shared across
     * all certificates; digest() resets it each time, so hashes never mix. If nothing matches, it
     * throws SSLPeerUnverifiedException listing every hash and subject seen, and it never returns
     * false.
     */
    public final boolean checkPins(X509TrustManagerExtensions trustManagerExtensions,
                              HttpsURLConnection conn, Set<String> pins) throws SSLException {
        List<X509Certificate> chain;
        List<String> hashList = new LinkedList<>();
        List<String> subjectList = new LinkedList<>();

        try {
            // SHA-256 is a required algorithm on Java platforms. NoSuchAlgorithmException is still
            // caught and rewrapped as SSLException so the declared exception type stays uniform.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            chain = getServerChain(trustManagerExtensions, conn);

            for (X509Certificate x509Certificate : chain) {
                byte[] publicKey = x509Certificate.getPublicKey().getEncoded();
                messageDigest.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
                hashList.add(pin);
                subjectList.add(x509Certificate.getSubjectDN().toString());

                if (pins.contains(pin)) {
                    return true;
                }
            }
        }
        catch (NoSuchAlgorithmException ex) {
            throw new SSLException(ex);
        }

        // Pins not found
        throw new SSLPeerUnverifiedException(
                "Certificate pinning failure\n" +
                        "  Peer certificate chain:\n" +
                        "  " + hashList + "\n" +
                        "  " + subjectList);
    }
}
