/*
 * Sends one CAS protocol message over HTTP and returns the parsed reply. send turns the Request
 * into an HttpRequest using requestBuilder and the current session, then logs the target host and
 * its resolved IP. It opens a channel through the Connector and executes the request with the
 * session's timeout, the HostVerifier and the session's fingerprints set. The validator checks the
 * reply before responseParser builds a Response of the requested class, which also receives the
 * raw bytes. The constructor does not set session, but send dereferences it, so it must be
 * assigned before the first call.
 */
package auth.client;

import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import auth.exception.CasMessageException;
import auth.exception.CasRequestException;
import auth.exception.ErrorResponseException;
import auth.exception.KeyUnchangedException;
import auth.exception.ResponseErrorException;
import auth.exception.ServerErrorException;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;
import app.net.callbacks.HttpChannel;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.prefs.PlatformFlags;
import app.logging.LoggerProvider;
import app.setup.auth.JsonUtils;

import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.impl.Response;
import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ValidatorAPI;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class CasClient {

    public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CasClient.class.getSimpleName());
    public final BuilderAPI requestBuilder;
    public final ParserAPI responseParser;
    public final ValidatorAPI validator;
    public Connector httpClient;
    public HostVerifier handler;
    /**
     * Read on every send for the target, timeout and fingerprints; it is public and mutable, so a
     * change applies to the next send.
     */
    public CasEndpoints session;

    public CasClient(BuilderAPI requestBuilder,
            ParserAPI responseParser,
            ValidatorAPI validator,
            HostVerifier handler,
            Connector httpClient) {
        this.requestBuilder = requestBuilder;
        this.responseParser = responseParser;
        this.validator = validator;
        this.handler = handler;
        this.httpClient = httpClient;
    }

    public Response send(Request message, Class<? extends Response> clazz)
            throws IOException, CasException, ResponseErrorException, ErrorResponseException, ServerErrorException, CasMessageException, CasRequestException, KeyUnchangedException {

        HttpRequest request = requestBuilder.asHttpRequest(message, session);
        logger.debug("Auth: CAS request={}, body={}",
                JsonUtils.toJson(request),
                JsonUtils.toJson(request.getBodyString()));

        int timeoutMillis = session.timeoutMillis;
        Set<String> fingerprints = session.fingerprints;
        if (logger.isDebugEnabled()) {
            logger.debug("{} request: {}", message.getClass().getSimpleName(), JsonUtils.toJson(request));
        }

        HttpResponse httpResponse;
        try {
            // log IPs
            String hostName = message.getRequestHostname(session);
            try {
                String address = InetAddress.getByName(hostName).getHostAddress();
                logger.warn("CAS: hostname={} ip={}", hostName, address);
            }
            catch (UnknownHostException | SecurityException e) {
                logger.warn("CAS: hostname={} ip=null", hostName);
            }

            HttpChannel httpChannel = httpClient.connect(message.getRequestProtocol(session), hostName,
                    message.getRequestPort(session), null, null, false);

            httpResponse = httpClient.executeWithSocket(httpChannel,
                    request, timeoutMillis, 0, handler, fingerprints);
        }
        catch (ParseException | TimeoutException e) {
            throw new IOException("Error sending request", e);
        }
        catch (IOException e) {
            throw e;
        }
        catch (Throwable e) {

            if (PlatformFlags.isJ2objc()) {
                throw new IOException("Error sending request", e);
            }
            throw e;
        }

        // A connector that returns no response produces an explicit IOException instead of failing
        // later during validation.
        if (httpResponse == null) {
            logger.error("Auth: null HttpResponse for CAS request {}", request);
            throw new IOException("empty httpResponse");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("{} response: {}", message.getClass().getSimpleName(), JsonUtils.toJson(httpResponse));
        }

        // Validation runs before parsing, so a reply the validator rejects is never parsed.
        validator.validate(request, httpResponse);
        Response response = responseParser.parseResponse(clazz, httpResponse.getBodyString());
        // The raw response bytes are attached alongside the parsed fields.
        response.setResponseData(httpResponse.getBytes2());

        return response;
    }
}
