package com.velledex.common.config;

import app.util.FormatHelper;
import app.prefs.Diagnostics;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

/**
 * Define how to detect blocked http or https response.
 *
 */
public class BlockedTrafficResponseConfig implements MoboConfigBase {

    /**
     * Only validate compiles this from bodyRegex.
     */
    private Pattern bodyPattern;
    private String bodyRegex;

    // tls record type to be blocked if non-negative, otherwise ignore
    private int tlsRecordType = -1;
    // status code to be blocked for http traffic
    // if negative, it will use blockedHttpStatusCode instead
    private int statusCode = -1;

    // handshakeOnly config is only for https detection. http has no such flag
    // only check the 1st packet if handshakeOnly
    private boolean handshakeOnly = false;

    // exclude browser requests
    private boolean excludeBrowser = true;

    @Deprecated
    private int blockedHttpStatusCode = 303;

    private HeaderMatchConfig[] blockedHeaders = new HeaderMatchConfig[0];

    public BlockedTrafficResponseConfig() {
        // default constructor
    }

    /**
     * @param statusCode Http traffic status code to be blocked
     * @param blockedHeaders Http traffic headers to be blocked
     */
    public BlockedTrafficResponseConfig(int statusCode, HeaderMatchConfig[] blockedHeaders) {
        this.blockedHttpStatusCode = statusCode;
        this.blockedHeaders = blockedHeaders;
    }

    public HeaderMatchConfig[] getBlockedHeaders() {
        return blockedHeaders;
    }

    public String getBodyRegex() {
        return bodyRegex;
    }

    public int getStatusCode() {
        return statusCode < 0 ? blockedHttpStatusCode : statusCode;
    }

    /**
     * HTTPS check: compares the byte at the offset, the TLS record type, with the configured
     * value.
     */
    public boolean isBlocked(ByteBuffer payload, int payloadOffset, boolean isFirstPacket) {
        if (handshakeOnly && !isFirstPacket) {
            return false;
        }
        Diagnostics.assertTrue(tlsRecordType >= 0);
        // The payload byte is signed, so record types of 128 and above never match.
        return payload.get(payloadOffset) == this.tlsRecordType;
    }

    public boolean isExcludeBrowser() {
        return excludeBrowser;
    }

    public boolean isHandshakeOnly() {
        return handshakeOnly;
    }

    public void setBlockedHeaders(HeaderMatchConfig[] blockedHeaders) {
        this.blockedHeaders = blockedHeaders;
    }

    /**
     * Compiles but does not store the text in bodyRegex; a null regex also fails and is reported
     * as invalid.
     */
    public void setBodyRegex(String regex) throws IllegalStateException {
        try {
            this.bodyPattern = Pattern.compile(regex);
        } catch (Exception ex) {
            throw new IllegalStateException(FormatHelper.concat("Invalid body regex for ", regex));
        }
    }

    public void setExcludeBrowser(boolean excludeBrowser) {
        this.excludeBrowser = excludeBrowser;
    }

    public void setHandshakeOnly(boolean handshakeOnly) {
        this.handshakeOnly = handshakeOnly;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // A rule is either HTTPS, with a record type, or HTTP, with status, headers or body; both
        // at once is rejected.
        if ((tlsRecordType >= 0) && (statusCode >= 0 || blockedHeaders.length > 0 || bodyRegex != null)) {
            throw new IllegalStateException("Can't mix http with https");
        }
        if (blockedHeaders != null) {
            for (HeaderMatchConfig config : blockedHeaders) {
                config.validate();
            }
        }
        if (bodyRegex != null) {
            setBodyRegex(bodyRegex);
        }
    }

    /**
     * @param resp Http Response
     * @param req HTTP Request
     * @param isBrowserRequest if not null, its first element is set to false
     * when the request comes from a browser and to true otherwise
     * (pass null to ignore browser detection)
     * @return true if this http response indicates a block condition
     */
    public boolean isBlocked(HttpResponse resp, HttpRequest req, boolean[] isBrowserRequest) {
        // An HTTP rule needs a status, header or body condition set; the default status of 303 is
        // not counted here.
        Diagnostics.assertTrue((statusCode >= 0 || blockedHeaders.length > 0 || bodyRegex != null));

        if (resp == null) {
            return false;
        }
        // All set conditions must hold; a missing status line skips the status test instead of
        // failing it.
        if (getStatusCode() >= 0 && resp.statusLine != null && resp.statusLine.statusCode != getStatusCode()) {
            return false;
        }
        // Any one header rule matching is enough; no headers in the response skips this test.
        if (blockedHeaders != null && blockedHeaders.length > 0 && resp.headers != null) {
            boolean matched = false;
            for (HeaderMatchConfig config : blockedHeaders) {
                if (config.isMatch(resp.headers)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }
        // Only reports whether the request came from a browser; it never changes the return value.
        if (excludeBrowser && isBrowserRequest != null && req != null && req.headers != null) {
            String ua = req.headers.getFirstValue(Headers.HeaderName.USER_AGENT);
            if (ua != null) {
                isBrowserRequest[0] = !MoboConfigInstance.get().getGlobal().isBrowserUserAgent(ua);
            } else {
                // With no User-Agent the first element is set to true, just as for a non-browser
                // request.
                isBrowserRequest[0] = true;
            }
        }
        // A missing body counts as a match; with a body, the whole text must match the pattern.
        return bodyPattern == null || resp.getBody() == null || bodyPattern.matcher(resp.getBodyString()).matches();
    }
}
