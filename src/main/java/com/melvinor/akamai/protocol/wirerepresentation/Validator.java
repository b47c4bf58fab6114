/*
 * Checks each HTTP response from the service and turns failing status codes into typed exceptions,
 * while telling registered listeners about suspension or retry state. validate first applies test
 * overrides from preferences: a forced unsupported-version error, a simulated suspension window
 * and a simulated status code. It then maps the status code. Error bodies go through the injected
 * parser where possible; otherwise a localized default message is used, chosen by whether the
 * request hit the register path. A non-error status clears suspension and marks the client version
 * as supported.
 */
package com.melvinor.akamai.protocol.wirerepresentation;

import com.melvinor.akamai.exception.AkamaiException;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WebApiConfig;

import auth.exception.CasException;
import auth.exception.CasRequestException;
import auth.exception.ErrorResponseException;
import auth.exception.KeyUnchangedException;
import auth.exception.CasMessageException;
import auth.exception.ResponseErrorException;
import auth.exception.ServerErrorException;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import net.jalvovia.util.InetUtils;
import net.jalvovia.util.SocketConnector;
import app.cache.usage.AgentSettingsListener;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.Transform;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import org.slf4j.Logger;

public class Validator implements ValidatorAPI {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(Validator.class.getSimpleName());

    private final ParserAPI errorResponseParser;

    private final String registerEndpoint;
    private final List<AgentSettingsListener> protectionStatusChangeListeners = new ArrayList<>();
    /**
     * Epoch milliseconds until which every validate call reports a simulated suspension; 0 means
     * no window is active.
     */
    public long simulateDeviceSuspendedTimeDateMillis = 0;
    private PreferencesApi sharedPrefs;

    public Validator(ParserAPI errorResponseParser, PreferencesApi sharedPrefs) {
        this.errorResponseParser = errorResponseParser;
        this.sharedPrefs = sharedPrefs;
        // The register path is read once here, so later config changes do not reach this instance;
        // it stays empty if the config lacks the call.
        this.registerEndpoint = getRegisterEndpoint();
    }

    private String getDefaultErrorMessageForRequest(HttpRequest requestInfo, int statusCode) {
        String msg;
        // This is an exact string comparison; when the register path is empty, only a request
        // whose path is also empty gets the activation message.
        if (requestInfo.requestLine.path.equals(registerEndpoint)) {
            msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationServerError.name());
        } else {
            msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.otherServerError.name());
        }
        try {
            // The localized text may contain a placeholder for the status code; for example, a
            // template ending in %d with 503 yields a message ending in 503. If formatting throws,
            // the unformatted text is kept.
            msg = String.format(msg, statusCode);
        } catch (Exception ignored) {
        }

        return msg;
    }

    private AkamaiException.ErrorResponse getErrorResponseOrDefault(HttpResponse responseInfo, String defaultTitle) {
        AkamaiException.ErrorResponse parsedError = null;
        try {
            // A parse failure or a null result falls through to a new ErrorResponse titled with
            // the supplied message. That title can be null, as in the simulated
            // unsupported-version case.
            parsedError = (AkamaiException.ErrorResponse) errorResponseParser.parseResponse(AkamaiException.ErrorResponse.class, responseInfo.getBodyString());
            if (parsedError != null) {
                return parsedError;
            }
        } catch (Exception ignored) {
        }

        parsedError = new AkamaiException.ErrorResponse();
        parsedError.title = defaultTitle;
        return parsedError;
    }

    private String getRegisterEndpoint() {
        String path = "";
        try {
            // Any step of this chain may throw WrappedException; only that type is caught, and the
            // path then stays empty.
            WebApiConfig.WebApiEndpointConfig endpointConfig = MoboConfigInstance.get()
                    .getGlobal()
                    .getAuthProvider("akamai")
                    .getApi()
                    .getCalls()
                    .get(AuthProviderConfig.Calls.REGISTER);
            if (endpointConfig != null) {
                path = endpointConfig.getPath();
            }
        } catch (WrappedException e) {
            LOGGER.debug("Validator: Register call not found in config");
        }

        return path;
    }

    @Override
    public HostnameVerifier getHostnameVerifier(String baseUrl, Transform<String, Set<String>> pinsTransform) {
        // The port is removed from baseUrl before the bare host and the pins transform are handed
        // to the verifier.
        return new SocketConnector.CertVerifier(InetUtils.stripPort(baseUrl), pinsTransform);
    }

    /**
     * Add a callback to receive protection status change updates
     */
    @Override
    public synchronized void registerProtectionStatusChangeListener(final AgentSettingsListener listener) {
        // Duplicates are kept: a listener added twice is notified twice and needs two removals,
        // since remove drops only the first match.
        protectionStatusChangeListeners.add(listener);
    }

    /**
     * Remove a callback to receive protection status change updates
     */
    @Override
    public synchronized void unregisterProtectionStatusChangeListener(final AgentSettingsListener listener) {
        protectionStatusChangeListeners.remove(listener);
    }

    private void notifyCasFailure(int numRetry) {
        for (AgentSettingsListener listener : protectionStatusChangeListeners) {
            // The only caller passes 410, which arrives here as numRetry.
            listener.setRetryCount(numRetry);
        }
    }

    private synchronized void notifySuspendedChanged(boolean isSuspended) {
        for (AgentSettingsListener listener : protectionStatusChangeListeners) {
            // The suspension flag is passed straight through as the suspended value.
            listener.setSuspended(isSuspended);
        }
    }

    /**
     * Runs for 304 and for every status that has no error branch. The preference is written only
     * when it is currently false.
     */
    private void onValidResponse() {
        notifySuspendedChanged(false);
        if (!sharedPrefs.getBoolean(PrefKey.IS_SUPPORTED_VERSION)) {
            LOGGER.warn("setting IS_SUPPORTED_VERSION pref to true");
            sharedPrefs.setBoolean(PrefKey.IS_SUPPORTED_VERSION, true);
        }
    }

    @Override
    public void validate(HttpRequest requestInfo, HttpResponse responseInfo) throws CasException, ServerErrorException, ResponseErrorException, CasRequestException, ErrorResponseException, CasMessageException, KeyUnchangedException {
        int statusCode = responseInfo.statusLine.statusCode;
        // This is checked before anything else, so while the preference is set every response
        // fails, whatever its status, with the body's error or a null title.
        if (sharedPrefs.getBoolean(PrefKey.SIMULATE_NOT_SUPPORTED_CLIENT_VERSION)) {
            AkamaiException.ErrorResponse fakeErrorResponse = getErrorResponseOrDefault(responseInfo, null);
            throw new ErrorResponseException(fakeErrorResponse);
        }

        // This is one-shot: the preference is cleared and a 300000 ms window starts. For example,
        // if it is armed at time T, calls fail until T+300000.
        if (sharedPrefs.getBoolean(PrefKey.SIMULATE_DEVICE_SUSPENDED)) {
            sharedPrefs.setBoolean(PrefKey.SIMULATE_DEVICE_SUSPENDED, false);
            simulateDeviceSuspendedTimeDateMillis = System.currentTimeMillis() + 300000;
        } else if (!sharedPrefs.getString(PrefKey.SIMULATE_STATUS_CODE).isEmpty()) {
            try {
                if (Integer.valueOf(sharedPrefs.getString(PrefKey.SIMULATE_STATUS_CODE)) > -1) {
                    statusCode = Integer.valueOf(sharedPrefs.getString(PrefKey.SIMULATE_STATUS_CODE));
                }
            } catch (NumberFormatException e) {
                // Non-numeric text is logged and the real status code is kept.
                LOGGER.warn("SIMULATE_STATUS_CODE NumberFormatException: {}", sharedPrefs.getString(PrefKey.SIMULATE_STATUS_CODE));
            }
        }

        LOGGER.debug("status code: {}", statusCode);
        // Checked on every call inside the window, including the call that armed it, and before
        // any status branch runs.
        if (System.currentTimeMillis() < simulateDeviceSuspendedTimeDateMillis) {
            notifySuspendedChanged(true);
            throw new CasRequestException("SIMULATE_DEVICE_SUSPENDED");
        }

        //validate
        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // 304 clears suspension as a success does, but still ends in KeyUnchangedException.
            onValidResponse();
            throw new KeyUnchangedException();
        } else if (statusCode == 410) {
            // 410 sends the status to listeners as a retry count, then throws with the parsed body
            // or the default message.
            notifyCasFailure(statusCode);
            AkamaiException.ErrorResponse errorResponse = getErrorResponseOrDefault(responseInfo, getDefaultErrorMessageForRequest(requestInfo, statusCode));
            throw new ErrorResponseException(errorResponse);
        } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new CasMessageException(getDefaultErrorMessageForRequest(requestInfo, statusCode));
        } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            throw new CasMessageException(getDefaultErrorMessageForRequest(requestInfo, statusCode));
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) { //400
            // "Bad request"
            throw new CasException(getErrorResponseOrDefault(responseInfo, getDefaultErrorMessageForRequest(requestInfo, statusCode)));
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // 401 also leaves listeners untouched, unlike 402, 403 and 412.
            throw new ServerErrorException(getErrorResponseOrDefault(responseInfo, getDefaultErrorMessageForRequest(requestInfo, statusCode)));
        } else if (statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED) { //402
            // 402, 403 and 412 all mark the device suspended before throwing; 402 and 412 share
            // ResponseErrorException, while 403 uses CasRequestException.
            notifySuspendedChanged(true);
            throw new ResponseErrorException(getErrorResponseOrDefault(responseInfo, getDefaultErrorMessageForRequest(requestInfo, statusCode)));
        } else if (statusCode == 403) {
            notifySuspendedChanged(true);
            throw new CasRequestException(getErrorResponseOrDefault(responseInfo, getDefaultErrorMessageForRequest(requestInfo, statusCode)));
        } else if (statusCode == 412) {
            notifySuspendedChanged(true);
            throw new ResponseErrorException(getErrorResponseOrDefault(responseInfo, getDefaultErrorMessageForRequest(requestInfo, statusCode)));
        } else {
            // Every other code reaches here, including 200 and other 2xx codes, redirects other
            // than 304, and unlisted errors such as 404 or 502.
            onValidResponse();
            return;
        }
    }
}
