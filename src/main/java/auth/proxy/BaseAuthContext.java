/*
 * Checks HTTP responses against a configured proxy authentication challenge (status code,
 * challenge header and an optional info header with its expected value) and implements the
 * remaining HttpConnection methods as stubs. setHeaders should run before readResponse: once a
 * response with the expected status arrives, readResponse throws IllegalStateException if the
 * challenge header is unset or only one of the info header and its expected value is set.
 * prepareRequest and addAuthHeader check the request line and log, but always end by throwing
 * WrappedException, so no auth header is produced here. Subclasses pass in the client auth source
 * and add the other interface methods.
 */
package auth.proxy;

import app.net.api.HttpConnection;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.prefs.ResultCallback;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.xbill.DNS.Message;

/**
 * Base AuthenticationContext used to authenticate with a proxy.
 */
public abstract class BaseAuthContext implements HttpConnection {
    /**
     * Static and reassigned by every constructor, so all instances share the logger named after
     * the most recently constructed class.
     */
    public static Logger logger;

    /**
     * Header names and the expected info value are null until setHeaders runs, and isClosed turns
     * true only once the request and challenge names are both set.
     */
    public String requestHeader = null;
    public String responseChallengeHeader = null;
    public String responseInfoHeader = null;
    public String expectedResponseInfoHeaderValue = null;
    public ClientAuthSource authSource;
    /**
     * Status code that marks a challenge; the constructor sets 407 (Proxy Authentication Required)
     * and setHeaders may replace it.
     */
    public int expectedStatusCode;

    /**
     * Create an authentication context used to authenticate with a proxy
     *
     * @param token source of the client auths
     */
    public BaseAuthContext(final ClientAuthSource token) {
        this.requestHeader = null;
        this.responseChallengeHeader = null;
        this.responseInfoHeader = null;
        this.expectedResponseInfoHeaderValue = null;
        this.expectedStatusCode = 407;
        logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(this.getClass().getSimpleName());
        this.authSource = token;
    }

    /**
     * Checks whether an HttpResponse contains an authentication challenge: the status code, the
     * optional response info header and the challenge header must all be as configured.
     *
     * @param response response that may contain an authentication challenge.
     * @return true if the given response contains an authentication challenge, else false.
     * @throws IOException
     */
    @Override
    public boolean readResponse(final HttpResponse response) throws IOException {
        // Stays false unless every check passes: a null response, a different status code, a
        // failed info header check or an absent challenge header value each leave it false.
        // Example: with the default 407 and no info header configured, a 407 response carrying the
        // challenge header gives true, while a 200 response gives false without any header being
        // read.
        boolean returnValue = false;

        if (response != null) {
            final boolean statusCheck = this.expectedStatusCode
                    == response.statusLine.statusCode;

            if (statusCheck) {
                // Now check the special logic associated with this response information header
                boolean infoHeaderCheck = false;
                // The info header and its expected value must be configured together; a
                // half-configured pair is a setup error and throws instead of returning false.
                if (this.responseInfoHeader != null) {
                    if (this.expectedResponseInfoHeaderValue != null) {
                        final String responseInfoHeaderValue
                                = response.headers.getFirstValueByName(this.responseInfoHeader);

                        if (responseInfoHeaderValue != null) {
                            // Exact, case-sensitive comparison against the first value of the info
                            // header only.
                            if (this.expectedResponseInfoHeaderValue.equals(responseInfoHeaderValue)) {
                                infoHeaderCheck = true;
                            } else { // info header value did not match expected value
                                logger.error("AuthenticationContext, expected response info header mismatch.");
                            }
                        } else { // there is no info header
                            logger.warn("AuthenticationContext, response does not include the required info header.");
                        }
                    } else { // missing expected value
                        throw new IllegalStateException(
                                "AuthenticationContext, missing the Expected Response Info Header value.");
                    }
                } else { // there is no response info header
                    if (this.expectedResponseInfoHeaderValue != null) {
                        throw new IllegalStateException(
                                "AuthenticationContext, missing the Response Info Header value.");
                    }
                    // With no info header configured, only the status code and the challenge
                    // header decide the result.
                    infoHeaderCheck = true;
                }
                // if there is an info header and the logic says to respond, respond to the challenge

                if (infoHeaderCheck) {
                    final Headers headers = response.headers;
                    // The mere presence of the challenge header in the response, whatever its
                    // value, makes the response a challenge.
                    if (this.responseChallengeHeader != null) {
                        final String headerValue
                                = headers.getFirstValueByName(this.responseChallengeHeader);
                        if (headerValue != null) {

                            DcpAuthContext.logger2.info("DCPAuthenticationContext, buildChallengeFromHeaderValue= " + headerValue);
                            returnValue = true;
                        }
                    } else {
                        throw new IllegalStateException("AuthenticationContext, missing the response challenge header.");
                    }
                }
            }
        } else {
            // A null response is logged and reported as no challenge.
            logger.warn("AuthenticationContext, isAuthChallengeResponse is null.");
        }
        return returnValue;
    }

    /**
     * Creates an authentication header from this context and adds it to the given request.
     *
     * @param request the request to be authenticated.
     */
    public HttpRequest addAuthHeader(final HttpRequest request) throws WrappedException {
        // Passes close as true and no server name, so it has the same outcome as prepareRequest.
        return prepareRequest(request, true, null);
    }

    @Override
    public HttpRequest prepareRequest(final HttpRequest request, boolean close, String serverName) throws WrappedException {
        logger.debug("add auth to header for request: {}", request == null ? 0 : request.toString());
        // Each null check only selects the message that is logged; whatever the request, control
        // reaches the final throw, so callers must handle WrappedException.
        if (request != null) {
            final HttpRequest.RequestLine requestLine = request.requestLine;
            if (requestLine != null) {
                final String requestMethod = requestLine.method;
                final String digestUri = requestLine.fullUrl;

                if (requestMethod != null) {
                    if (digestUri == null) {
                        DcpAuthContext.logger2.debug("AuthenticationContext, cannot create an auth header because digestUri is null.");
                    }
                } else {
                    DcpAuthContext.logger2.debug("AuthenticationContext, cannot create an auth header because requestMethod is null.");
                }
                // No header values are built, so no header is ever added.
                DcpAuthContext.logger2.debug("authHeaderValues: {}", (Object) null);
            } else {
                logger.warn("AuthenticationContext, cannot create an auth header because requestLine is null.");
            }
        } else {
            logger.warn("AuthenticationContext, cannot create an auth header because request is null.");
        }
        throw new WrappedException("Authentication Header not available");
    }
    

    @Override
    public String getProtocol() throws WrappedException {
        // Always throws, so no protocol can be obtained from this context.
        throw new WrappedException("No proxy hostname set");
    }

    public void setHeaders(final String requestHeader, final String responseChallengeHeader,
            final String responseInfoHeader, final String expectedResponseInfoHeaderValue,
            final int expectedStatusCode) {
        // The request and challenge names are required, and the info header and its expected value
        // must be given together or both be null. Fields are assigned as they are checked, so a
        // later failing check can throw IllegalStateException after requestHeader or
        // responseChallengeHeader has already been updated.
        if (requestHeader != null) {
            this.requestHeader = requestHeader;
        } else {
            throw new IllegalStateException("AuthenticationContext, missing the request header.");
        }

        if (responseChallengeHeader != null) {
            this.responseChallengeHeader = responseChallengeHeader;
        } else {
            throw new IllegalStateException("AuthenticationContext, missing the response challenge header.");
        }
        if (expectedResponseInfoHeaderValue != null) {
            if (responseInfoHeader == null) {
                throw new IllegalStateException("AuthenticationContext, missing the response info header.");
            }
        } else {
            if (responseInfoHeader != null) {
                throw new IllegalStateException("AuthenticationContext, missing the expected response info header value.");
            }
        }

        this.responseInfoHeader = responseInfoHeader;
        this.expectedResponseInfoHeaderValue = expectedResponseInfoHeaderValue;
        this.expectedStatusCode = expectedStatusCode;
    }


    // ================================================================
    // Override Methods
    // ================================================================
    /**
     * Return a string for logging and display purpose.
     *
     * @return context as a string
     */
    @Override
    public String toString() {
        // Every value ends with a newline, so subclasses can append further name=value lines after
        // this text.
        final StringBuilder builder = new StringBuilder("BaseAuthenticationContext: ");
        builder.append(this.requestHeader).append('\n').append("requestHeader=");
        builder.append(this.requestHeader).append('\n').append("responseChallengeHeader=");
        builder.append(this.responseChallengeHeader).append('\n').append("responseInfoHeader=");
        builder.append(this.responseInfoHeader).append('\n').append("expectedResponseInfoHeaderValue=");
        builder.append(this.expectedResponseInfoHeaderValue).append('\n').append("expectedStatusCode=");
        return builder.append(this.expectedStatusCode).append('\n').toString();
    }

    // ================================================================
    // Interface methods
    // ================================================================
    @Override
    public boolean verify(String hostname) {
        // Rejects every hostname.
        return false;
    }

    @Override
    public boolean isClosed() {
        // False right after construction; true once setHeaders has stored both required header
        // names.
        return (this.requestHeader != null && this.responseChallengeHeader != null);
    }

    /**
     * This and the other connection, DNS, redirect and buffer methods below do nothing or return
     * false, so callers never see this context as connected, allowed, or able to read or write
     * data.
     */
    @Override
    public void disconnect() {
    }

    @Override
    public void connect() {
    }

    @Override
    public byte[] encrypt(byte[] data) {
        // Returns the same array, unchanged.
        return data;
    }

    @Override
    public void open() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void setTimeout(int timeout) {
    }

    @Override
    public InetSocketAddress resolveAddress(InetSocketAddress address) {
        // Returns the given address as it is, without resolving it.
        return address;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isAllowed(InetSocketAddress address) {
        return false;
    }

    @Override
    public boolean queryDns(Message message, ResultCallback<HttpConnection.Token> listener) {
        return false;
    }

    @Override
    public boolean handleRedirect(String newLocation, HttpRequest request, HttpResponse response) {
        return false;
    }

    @Override
    public void setHeader(String name, String value) {
    }

    @Override
    public boolean writeTo(HttpConnection.Marker marker, ByteBuffer buffer) {
        return false;
    }

    @Override
    public boolean readInto(ByteBuffer buffer) {
        return false;
    }

    @Override
    public void addListener(HttpConnection.Listener listener) {
    }

    @Override
    public void removeListener(HttpConnection.Listener listener) {
    }

    @Override
    public void pause() {
    }
}
