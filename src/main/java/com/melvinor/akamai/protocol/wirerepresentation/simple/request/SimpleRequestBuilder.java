/*
 * Turns a Request into an HttpRequest with no body, taking the method, path, host and port from
 * the request resolved against the given endpoints. makeHeaders is the extension point: it adds a
 * host:port Host header and, when the default locale has a language, an Accept-Language header;
 * subclasses build on its result.
 */
package com.melvinor.akamai.protocol.wirerepresentation.simple.request;

import com.melvinor.akamai.protocol.impl.Request;
import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;

import app.cas.config.CasEndpoints;
import auth.exception.CasException;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;

import java.text.ParseException;
import java.util.Locale;

public class SimpleRequestBuilder implements BuilderAPI {
    @Override
    public HttpRequest asHttpRequest(Request request, CasEndpoints casEndpoints) throws CasException {
        try {
            return new HttpRequest(
                    request.getRequestMethod(casEndpoints),
                    request.getRequestPath(casEndpoints),
                    makeHeaders(request, casEndpoints).toString(),
                    null
            );
        } catch (ParseException pe) {
            // A ParseException from resolving the request against the endpoints is rethrown as
            // CasException, the only checked exception asHttpRequest declares.
            throw new CasException(pe);
        }
    }

    public Headers makeHeaders(Request request, CasEndpoints casEndpoints) {
        Headers headers = new Headers();
        // The port is always appended, e.g. host h and port 443 give "h:443".
        headers.addHeader(Headers.HeaderName.HOST,
                request.getRequestHostname(casEndpoints) + ":" +
                        request.getRequestPort(casEndpoints));
        addAcceptLanguageHeader(headers);
        return headers;
    }

    private void addAcceptLanguageHeader(Headers headers) {
        String primaryLanguage = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        StringBuilder languageString = new StringBuilder();
        // With an empty default language, no Accept-Language header is sent at all.
        if (primaryLanguage.isEmpty()) {
            return;
        }
        languageString.append(primaryLanguage);
        // Without a country only the bare language is sent, e.g. "fr", with no quality value.
        if (!country.isEmpty()) {
            // e.g. "en-US,en;q=0.9"
            languageString.append("-").append(country).append(",").append(primaryLanguage);
            languageString.append(";q=0.9");
        }
        headers.addHeader(Headers.HeaderName.ACCEPT_LANGUAGE, languageString.toString());
    }
}
