package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.impl.AuthenticatedRequest;
import com.melvinor.akamai.protocol.impl.Request;

import app.net.callbacks.HttpRequest;
import app.prefs.Base64Util;
import app.prefs.Provider2;
import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import app.json2.JsonMap;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Adds an ICV header holding a Base64 HMAC over the request path plus the JSON body, keyed by the
 * request's credential.
 */
public abstract class JsonAuthenticatedRequestBuilder extends JsonRequestBuilder {
    /*
     * Interface for computing HMAC
     */
    public final Provider2 mac;

    /**
     * HMAC algorithm used for the supported key type.
     */
    private static final String ALGORITHM = "HmacSHA256";

    /*
     * HTTP Header name use in the request
     */
    private static final String ICV = "X-AKAM-ETPC-ICV";

    public JsonAuthenticatedRequestBuilder(Provider2 provider) {
        this.mac = provider;
    }

    /**
     * Throws if the key type is unsupported; key is Base64 decoded before use and the data is
     * signed as UTF-8 bytes.
     */
    private String encode(final AuthenticatedRequest request, final String data) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        //validation of the key type
        validate(request);

        byte[] key = Base64Util.decode(request.getAuthCredential().getKey());
        String algorithm = keyTypeToAlgorithm(request.getAuthCredential().getKeyType());

        mac.init(key, algorithm);
        byte[] hash = mac.sign(data.getBytes("UTF-8"));
        return Base64Util.encode(hash);
    }


    /**
     * Maps the CAS specific key_type value to actual HMAC algorithm, validates the supported types.
     *
     * @param keyType CAS specific key type.
     * @return HMAC algorithm to be used
     * @throws NoSuchAlgorithmException Thrown when algorithm is not supported.
     */
    private String keyTypeToAlgorithm(final String keyType) throws NoSuchAlgorithmException {
        // Only "hmac_sha_256" is accepted here, even if SUPPORTED_HMAC_ALGORITHMS lists more; any
        // other type throws.
        String algorithm = ALGORITHM;
        if (! "hmac_sha_256".equals(keyType)) {
            throw new NoSuchAlgorithmException(keyType + " not supported");
        }

        return algorithm;
    }

    /**
     * Validates that the key type of the request's credential is supported.
     *
     * @throws NoSuchAlgorithmException thrown when given algorithm is not supported
     */
    private void validate(final AuthenticatedRequest request) throws NoSuchAlgorithmException {
        final String algo = request.getAuthCredential().getKeyType();
        boolean found = false;
        // A null key type is never found, since equals is called on the listed names, so it throws
        // instead of failing later.
        for (String supported : CasEndpoints.SUPPORTED_HMAC_ALGORITHMS) {
            if (supported.equals(algo)) {
                found = true;
                break;
            }
        }
        if (! found) {
            throw new NoSuchAlgorithmException(request.getAuthCredential().getKeyType() + " not supported");
        }
    }


    /**
     * In addition to HTTP header and body creation from the super class, add ICV header.
     *
     * @param request     Request type CAS API request between SDK and CAS server.
     * @param contentJson The JSON body of the request
     * @return HttpRequest built HTTP request
     */
    @Override
    public HttpRequest makeRequest(Request request, JsonMap contentJson, CasEndpoints endpoints) throws CasException {
        // Only authenticated requests carry a credential to sign with.
        if (! (request instanceof AuthenticatedRequest)) {
            throw new IllegalArgumentException("Invalid request");
        }

        final AuthenticatedRequest authRequest = (AuthenticatedRequest) request;
        // The body must be built first because the signature covers the exact body string that
        // will be sent.
        HttpRequest httpRequest = super.makeRequest(request, contentJson, endpoints);


        try {
            String partialPath = request.getRequestPath(endpoints);
            // Signed data is the partial path directly followed by the body, with no separator; a
            // request with no body contributes the path alone plus whatever getBodyString returns.
            String data = partialPath + httpRequest.getBodyString();

            String encoded = encode(authRequest, data);

            httpRequest.headers.addRawHeader(ICV, encoded);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
            // All signing failures surface as CasException so callers handle one type.
            throw new CasException("Error adding ICV " + e.getMessage(), e);
        }

        return httpRequest;
    }
}
