/*
 * Builds the common header map sent with each license request from stored preferences, the global
 * config and the device identity. buildParamMap wraps collectParams: a ProviderException is logged
 * and gives null, while an EmptyException is rethrown unchecked. When asked to wait, collectParams
 * polls for an agent guid before it reads any values.
 */
package agent.license.message;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.billing.fetch.error.ProviderException;
import app.cache.error.EmptyException;
import app.cache.usage.SettingsReader;
import app.util.StringUtils;
import app.console.ManagementConsoleManager;
import app.device.identity.DeviceIdentity;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ProductType;
import app.logging.LoggerProvider;

import java.util.HashMap;
import java.util.Map;

import lombok.Lombok;

import org.slf4j.Logger;

public class MessageParamBuilder {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(MessageParamBuilder.class.getSimpleName());

    public final PreferencesApi settings;

    public final SettingsReader clientInfo;

    public String packageName;

    public MessageParamBuilder(String packageName, SettingsReader clientInfo, PreferencesApi settings) {
        this.packageName = packageName;
        this.clientInfo = clientInfo;
        this.settings = settings;
    }

    /**
     * Builds a param map of common parameters to send with a request
     * - device guid
     * - agent guid
     * - agent version
     * - license info
     * - partner
     * - sprint nai (if applicable)
     * - phone number (if allowed by config)
     * - app version
     *
     * @return a param map of the common parameters
     */
    public Map<String, String> buildParamMap(boolean wait) {
        // Callers must handle a null map, which is returned after a ProviderException; sneakyThrow
        // lets EmptyException escape without a throws clause.
        Map<String, String> paramMap = null;
        try {
            paramMap = collectParams(wait);
        } catch (ProviderException e) {
            logger.warn("Error building parameter map", e);
        } catch (EmptyException e) {
            throw Lombok.sneakyThrow(e);
        }
        return paramMap;
    }

    public Map collectParams(boolean force) throws EmptyException, ProviderException {
        Map<String, String> paramMap = new HashMap<>();

        // Polls every 1000 ms until an agent guid is stored or the counted time reaches the
        // configured timeout. For example, a 5000 ms timeout allows at most five sleeps, because
        // the count goes 0, 1000 and so on to 5000. Interrupts are ignored, and only the sleep
        // lengths are counted, not the real time that passes.
        if(force) {
            long timeout = MoboConfigInstance.get().getGlobal().getMmcRegistrationWaitTimeoutMillis();
            long wait = 1000;
            long elapsedTime = 0l;
            while(elapsedTime < timeout && settings.getString(PrefKey.MMC_AGENT_GUID).isEmpty()) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ignored) {
                }
                elapsedTime += wait;
            }
        }

        // The "0" fallback is the value sendMessage treats as having no agent guid.
        paramMap.put(AgentRequestHeader.AGENT_GUID.getToken(), StringUtils.orDefault(settings.getString(PrefKey.MMC_AGENT_GUID), "0"));

        // The resolved identity is also stored in a static field of ManagementConsoleManager, and
        // its hash becomes the device guid header.
        DeviceIdentity deviceIdentity = DeviceIdentity.resolve(null, ManagementConsoleManager.phoneNumber, settings);
        ManagementConsoleManager.deviceIdentity = deviceIdentity;
        paramMap.put(AgentRequestHeader.DEVICE_GUID.getToken(), deviceIdentity.hash);

        paramMap.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion()));
        paramMap.put(AgentRequestHeader.AGENT_BUILD.getToken(), MoboConfig.getCurrentVersion());
        // Always the text of an empty map, "{}".
        paramMap.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), new HashMap<String, String>().toString());
        paramMap.put(AgentRequestHeader.OWNER_GUID.getToken(), StringUtils.orDefault(settings.getString(PrefKey.MMC_OWNER_GUID), "0"));
        // Always "false", whatever the force argument is.
        paramMap.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
        paramMap.put(AgentRequestHeader.PACKAGE_NAME.getToken(), packageName);

        String partnerValue = MoboConfigInstance.get().getGlobal().getPartner();
        // An empty partner from the config falls back to the MELVINOR product type name.
        paramMap.put(AgentRequestHeader.PARTNER.getToken(), partnerValue.isEmpty() ? ProductType.MELVINOR.name() : partnerValue);

        // getNai's result always contains "@", so this header is added whenever getNai returns
        // normally.
        String nai = getNai();
        if (nai != null && !nai.isEmpty()) {
            paramMap.put(AgentRequestHeader.SPRINT_NAI.getToken(), nai);
        }

        if (MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc()) {
            // The force flag is passed to formatLabel as its second argument.
            String phone = clientInfo.formatLabel(true, force);
            if (phone != null) {
                paramMap.put(AgentRequestHeader.PHONE_NUMBER.getToken(), phone);
                logger.debug("phone number attached to message, pn: " + phone);
            }
        }

        // This logging runs before the brand and billing headers are added, so those two do not
        // appear in it.
        for (String key : paramMap.keySet()) {
            logger.debug("{}: {}", key, paramMap.get(key));
        }

        // Added only when the configured brand is non-empty.
        if (!getBrand2().isEmpty()) {
            paramMap.put(AgentRequestHeader.PRODUCT_BRAND.getToken(), getBrand2());
        }

        paramMap.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS.getToken(), clientInfo.getLabel());

        logger.warn("ClientRecord: paramMap: {}", paramMap.toString());

        return paramMap;
    }

    /**
     * Returns the configured brand, or "" when it is empty.
     */
    public String getBrand2() throws EmptyException {
        String manufacturerStr = MoboConfigInstance.get().getGlobal().getBrand();

        if(manufacturerStr.length() > 0) {
            return manufacturerStr;
        }

        return "";
    }

    /**
     * Joins the AOID long and the configured domain with "@"; for example, 42 and domain d give
     * "42@d".
     */
    public String getNai() throws EmptyException, ProviderException {
        return settings.getLong(PrefKey.AOID) + "@" + MoboConfigInstance.get().getGlobal().getNaiDomain();
    }
}
