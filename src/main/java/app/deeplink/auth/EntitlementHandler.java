/*
 * Variant of DeeplinkHandler that treats the submitted activation link itself as the entitlement
 * code. It skips URL parsing, name handling and query-string import, and it applies only to empty
 * keys.
 */
package app.deeplink.auth;

import app.cache.error.SilentException;
import app.cache.error.WrappedException;
import app.deeplink.DeeplinkHandler;
import app.deeplink.EntitlementParams;
import app.sps.auth.SpsAuthApi;
import app.util.StringUtils;
import f.g.setup.InputField;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

public class EntitlementHandler extends DeeplinkHandler {

    public EntitlementHandler(SpsAuthApi session) {
        super(session);
    }

    @Override
    public void putEntries(Map<String, InputField> inputFields) throws UnsupportedEncodingException, WrappedException, MalformedURLException, SilentException {
        if (inputFields == null || !inputFields.containsKey("activationLink")) {
            throw new IllegalStateException("DeeplinkHandler.onInputFormSubmitted() inputFields is NULL or does not contain the activation link, first name or last name keys");
        }

        String activationLink = inputFields.get("activationLink").getValue();
        // A notice of the submission is written to the warning log.
        log.warn("Auth: entitlement submitted");
        // The whole link becomes entCode, with an empty domain, registration ID and device ID; the
        // first and last name fields are ignored.
        session.saveRegistrationInfo(new EntitlementParams(activationLink));
    }

    @Override
    public boolean containsKey(String key) {
        // Applicable only when the key is empty; neither stored registration info nor the key's
        // contents are consulted.
        return StringUtils.isEmpty(key);
    }

    @Override
    public EntitlementParams parseLink(String link) throws MalformedURLException, WrappedException, UnsupportedEncodingException {
        return new EntitlementParams(link);
    }

    @Override
    public void clear() {
        // Unlike the parent, this leaves the user name as it is.
        session.clearRegistration();
    }

    @Override
    public void removeKey(String key) throws UnsupportedEncodingException, WrappedException { }
}
