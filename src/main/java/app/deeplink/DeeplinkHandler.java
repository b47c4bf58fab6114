/*
 * Connects a setup input form to the stored registration of an SpsAuthApi session, acting as a
 * CacheStore. getEntries fills the form from the session. putEntries takes a submitted activation
 * link and optional names and saves the resulting EntitlementParams. removeKey saves parameters
 * read from a bare query string. parseLink and containsKey both prefer registration info that the
 * session can load, and fall back to reading apidomain, regid, entcode and devid from a link URL.
 * Every link parameter except the device ID must appear exactly once.
 */
package app.deeplink;

import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupInputConfig;

import app.cache.error.SilentException;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.sps.auth.SpsAuthApi;
import app.util.StringUtils;
import f.g.q.cache.CacheStore;
import f.g.setup.InputField;
import net.jalvovia.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class DeeplinkHandler implements CacheStore {

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(DeeplinkHandler.class.getSimpleName());

    public final SpsAuthApi session;

    public DeeplinkHandler(SpsAuthApi session) {
        this.session = session;
    }

    /**
     * Rejects a missing parameter and a repeated one alike: for "?regid=1&regid=2" the list holds
     * two values, so this throws with the key and both values in the message.
     */
    public static void requireSingleValue(String key, List<String> value) throws WrappedException {
        if (value == null || value.size() != 1) {
            throw new WrappedException("Expected a value for " + key + ", got " + value);
        }
    }

    @Override
    public Map<String, InputField> getEntries() {
        // The stored entitlement code fills the activationLink field, and the two names come from
        // the session separately.
        Map<String, InputField> map = new HashMap<>();
        EntitlementParams params = session.getRegistrationInfo();
        map.put("activationLink", new ValueField(params.entCode));
        map.put("firstName", new ValueField(session.getFirstName()));
        map.put("lastName", new ValueField(session.getLastName()));
        return map;
    }

    @Override
    public void putEntries(Map<String, InputField> inputFields) throws UnsupportedEncodingException, WrappedException, MalformedURLException, SilentException {
        // Only the activation link is required here; the first and last name are read when present
        // and may still be filled from provider defaults below.
        if (inputFields == null || !inputFields.containsKey("activationLink")) {
            throw new IllegalStateException("DeeplinkHandler.onInputFormSubmitted() inputFields is NULL or does not contain the activation link, first name or last name keys");
        }

        String activationLink = inputFields.get("activationLink").getValue();

        String firstName = null;
        String lastName = null;
        if (inputFields.containsKey("firstName")) {
            firstName = inputFields.get("firstName").getValue();
        }
        if (inputFields.containsKey("lastName")) {
            lastName = inputFields.get("lastName").getValue();
        }

        EntitlementParams params = session.getRegistrationInfo();
        // Registration info the session already holds is kept unless its domain, entitlement code
        // or registration ID is empty; only then is the submitted link parsed, and parseLink still
        // tries loadRegistrationInfo before reading the URL.
        if (StringUtils.isEmpty(params.apiDomain) || StringUtils.isEmpty(params.entCode) || StringUtils.isEmpty(params.regId)) {
            params = parseLink(activationLink);
        }

        // Names are required only when no device ID is known; with a device ID the submitted names
        // are ignored and only the parameters are saved.
        if (StringUtils.isEmpty(params.devId)) {
            Collection<AuthProviderConfig> providers = MoboConfigInstance.get().getGlobal().getAuthProvider().values();
            if (StringUtils.isEmpty(firstName)) {
                // Takes the first non-empty default first name across the configured auth
                // providers, in the order values() yields them; if none has one, firstName stays
                // empty and the check below throws.
                for (AuthProviderConfig provider: providers) {
                    firstName = (String) provider.getDefaultRegistrationValues().get(SetupInputConfig.SetupInputConfigField.FIRST_NAME);
                    if (!StringUtils.isEmpty(firstName)) {
                        break;
                    }
                }
            }
            if (StringUtils.isEmpty(lastName)) {
                for (AuthProviderConfig provider: providers) {
                    lastName = (String) provider.getDefaultRegistrationValues().get(SetupInputConfig.SetupInputConfigField.LAST_NAME);
                    if (!StringUtils.isEmpty(lastName)) {
                        break;
                    }
                }
            }

            // The localized activationNameEmpty text is a format string that receives the label of
            // the missing field, so the message names the absent name; nothing is saved in this
            // case.
            if (StringUtils.isEmpty(firstName)) {
                throw new SilentException(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationNameEmpty.name()), LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.firstNameInputLabel.name())));
            }
            if (StringUtils.isEmpty(lastName)) {
                throw new SilentException(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationNameEmpty.name()), LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.lastNameInputLabel.name())));
            }
            session.setUserName(firstName, lastName);
        }
        // Reached with or without a device ID; the params come either from the session or from the
        // parsed link.
        session.saveRegistrationInfo(params);
    }

    @Override
    public boolean containsKey(String key) {
        // Starts as applicable, so a key that is not a parseable URL or lacks a required parameter
        // still counts; a parsed link that carries a device ID makes it not applicable.
        boolean applicable = true;
        try {
            applicable = StringUtils.isEmpty(parseLink(key).devId);
        } catch (Exception ex) { }

        // Not applicable once stored registration info can be loaded
        if (applicable) {
            try {
                session.loadRegistrationInfo();
                applicable = false;
            } catch (Exception ex) { }
        }
        return applicable;
    }

    @Override
    public void clear() {
        // Resets the user name that putEntries set as well as the stored registration.
        session.clearRegistration();
        session.setUserName(null, null);
    }

    @Override
    public void removeKey(String key) throws UnsupportedEncodingException, WrappedException {
        EntitlementParams params = new EntitlementParams();
        // Unlike parseLink, the key is read as a bare query string, with utm_medium, utm_term,
        // utm_content and utm_campaign giving the domain, registration ID, entitlement code and
        // device ID.
        LinkedHashMap<String, List<String>> q = (LinkedHashMap) UrlUtils.parseQuery(key);
        List<String> apdomain = q.get("utm_medium");
        requireSingleValue("utm_medium", apdomain);
        params.apiDomain = apdomain.get(0);
        List<String> regid = q.get("utm_term");
        requireSingleValue("utm_term", regid);
        params.regId = regid.get(0);
        List<String> entcode = q.get("utm_content");
        requireSingleValue("utm_content", entcode);
        params.entCode = entcode.get(0);

        // It is possible that the link does not contain the device ID
        try {
            // A missing or repeated utm_campaign throws from requireSingleValue and is swallowed
            // here, leaving devId null; the other three must each appear exactly once or the call
            // throws before anything is saved.
            List<String> devid = q.get("utm_campaign");
            requireSingleValue("utm_campaign", devid);
            params.devId = devid.get(0);
        } catch (Exception ignore) { }

        session.saveRegistrationInfo(params);
    }

    public EntitlementParams parseLink(String url) throws MalformedURLException, WrappedException, UnsupportedEncodingException {
        // Registration info that can be loaded wins over the url argument, which is then not
        // parsed at all.
        try {
            return session.loadRegistrationInfo();
        } catch (Exception ignore) { }

        EntitlementParams params = new EntitlementParams();
        URL link = new URL(url);
        Pattern pattern = UrlUtils.QUERY_PATTERN;
        LinkedHashMap<String, List<String>> q = (LinkedHashMap) UrlUtils.parseQuery(link.getQuery());
        List<String> apdomain = q.get("apidomain");
        requireSingleValue("apidomain", apdomain);
        params.apiDomain = apdomain.get(0);
        List<String> regid = q.get("regid");
        requireSingleValue("regid", regid);
        params.regId = regid.get(0);
        List<String> entcode = q.get("entcode");
        requireSingleValue("entcode", entcode);
        params.entCode = entcode.get(0);

        // It is possible that the link does not contain the device ID
        List<String> devid = q.get("devid");
        // Unlike the other keys, devid may repeat, and then its first value is used.
        if (devid != null && devid.size() > 0) {
            params.devId = devid.get(0);
        }
        return params;
    }

    /**
     * Minimal InputField that holds a fixed value for getEntries; it has no visual state, so
     * setVisible does nothing.
     */
    public class ValueField implements InputField {

        public String value;

        public ValueField(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public void setVisible(boolean visible) { }
    }
}
