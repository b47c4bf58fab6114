package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.AuthorizedRequest;

import app.cas.config.CasEndpoints;
import net.jalvovia.util.UrlUtils;

import java.net.MalformedURLException;
import java.util.Set;

/**
 * Off-net probe sent to a configured test URL instead of a fixed service endpoint; only the method
 * comes from the endpoint config.
 */
public class TestOffNetRequest extends AuthorizedRequest {

    private String testDnsName;
    private Set<String> testDnsAnswers;
    private final Set<String> sha2PublicKeyFingerprints;

    public TestOffNetRequest(
            String configFilename,
            String testDnsName,
            Set<String> testDnsAnswers,
            String testUrl,
            Set<String> sha2PublicKeyFingerprints) throws MalformedURLException {
        // Passes null as the first parent argument, where the other calls pass a device id.
        super(null, configFilename);

        this.testDnsName = testDnsName;
        this.testDnsAnswers = testDnsAnswers;
        // Throws MalformedURLException for a bad test URL, so no request is built.
        requestUrl = UrlUtils.normalizeUrl(testUrl);
        this.sha2PublicKeyFingerprints = sha2PublicKeyFingerprints;
    }

    @Override
    public String getConfigHostname(CasEndpoints endpoints) {
        // Host, path and protocol are taken from the test URL rather than from the endpoint
        // config.
        return requestUrl.getHost();
    }

    @Override
    public String getRequestMethod(CasEndpoints endpoints) {
        return endpoints.offNetTestMethod;
    }

    @Override
    public String getRequestPath(CasEndpoints endpoints) {
        return requestUrl.getPath();
    }

    @Override
    public int getRequestPort(CasEndpoints endpoints) {
        return requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort();
    }

    @Override
    public String getRequestProtocol(CasEndpoints endpoints) {
        return requestUrl.getProtocol();
    }

    /**
     * Carries its own fingerprints from the caller instead of relying on the parent.
     */
    @Override
    public Set<String> getSha2PublicKeyFingerprints() {
        return sha2PublicKeyFingerprints;
    }

    public Set<String> getTestDnsAnswers() {
        return testDnsAnswers;
    }

    public String getTestDnsName() {
        return testDnsName;
    }
}
