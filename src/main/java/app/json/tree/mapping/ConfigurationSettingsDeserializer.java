/*
 * Builds ConfigurationSettings from a JSON object by reading a fixed set of keys one by one. A key
 * that is missing or JSON null leaves its setter uncalled, so the new object keeps whatever its
 * constructor set, and keys outside the set are ignored. Nested values, the config template and
 * each server account, go through the Gson context, so they get the mapper's adapters and the
 * Account naming strategy.
 */
package app.json.tree.mapping;

import com.velledex.agent.messaging.model.Account;
import com.velledex.agent.messaging.model.AgentConfigTemplate;
import com.velledex.agent.messaging.model.ConfigurationSettings;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationSettingsDeserializer implements JsonDeserializer<ConfigurationSettings> {

    @Override
    public ConfigurationSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A non-object input such as an array throws IllegalStateException here.
        JsonObject jsonObject = json.getAsJsonObject();
        ConfigurationSettings settings = new ConfigurationSettings();
        if(isPresent(jsonObject.get("configTemplate"))) {
            JsonElement configTemplateJson = jsonObject.get("configTemplate");
            // Deserializes through the context so nested values get the same adapters and
            // naming strategy.
            AgentConfigTemplate configTemplate = (AgentConfigTemplate) (configTemplateJson == null ? null
                    : context.deserialize(configTemplateJson, AgentConfigTemplate.class));
            settings.setConfigTemplate(configTemplate);
        }
        if(isPresent(jsonObject.get("isScout"))) {
            // A boolean given as text is accepted: "true" in any letter case gives true, and other
            // text gives false.
            boolean isScout = jsonObject.get("isScout").getAsBoolean();
            settings.setIsScout(isScout);
        }
        if(isPresent(jsonObject.get("isGroupScoutEnabled"))) {
            boolean isGroupScoutEnabled = jsonObject.get("isGroupScoutEnabled").getAsBoolean();
            settings.setIsGroupScoutEnabled(isGroupScoutEnabled);
        }
        if(isPresent(jsonObject.get("siteConfigAllowUserSites"))) {
            boolean siteConfigAllowUserSites = jsonObject.get("siteConfigAllowUserSites").getAsBoolean();
            settings.setSiteConfigAllowUserSites(siteConfigAllowUserSites);
        }
        if(isPresent(jsonObject.get("siteConfigDeleteDisallowedUserSites"))) {
            boolean siteConfigDeleteDisallowedUserSites = jsonObject.get("siteConfigDeleteDisallowedUserSites").getAsBoolean();
            settings.setSiteConfigDeleteDisallowedUserSites(siteConfigDeleteDisallowedUserSites);
        }
        if(isPresent(jsonObject.get("readingListPinnedIntervalChoice"))) {
            // A number here is turned into its text, so 7 becomes "7".
            String readingListPinnedIntervalChoice = jsonObject.get("readingListPinnedIntervalChoice").getAsString();
            settings.setReadingListPinnedIntervalChoice(readingListPinnedIntervalChoice);
        }
        if(isPresent(jsonObject.get("readingListFollowedIntervalChoice"))) {
            String readingListFollowedIntervalChoice = jsonObject.get("readingListFollowedIntervalChoice").getAsString();
            settings.setReadingListFollowedIntervalChoice(readingListFollowedIntervalChoice);
        }
        if(isPresent(jsonObject.get("serverAccounts"))) {
            JsonElement accounts = jsonObject.get("serverAccounts");
            // A present but non-array value is skipped silently, leaving the server accounts
            // unset.
            if(accounts instanceof JsonArray) {
                JsonArray jsonArray = accounts.getAsJsonArray();
                List<Account> serverAccounts = new ArrayList<Account>(jsonArray.size());
                for(JsonElement element : jsonArray) {
                    // A JSON null entry deserializes to null and is kept, so the list keeps the
                    // array's length and positions.
                    Account serverAccount = (Account) (element == null ? null
                            : context.deserialize(element, Account.class));
                    serverAccounts.add(serverAccount);
                }
                settings.setServerAccounts(serverAccounts);
            }
        }
        return settings;
    }

    /**
     * Treats Java null (key absent) and JsonNull (key present with null) the same, as not present.
     */
    public final boolean isPresent(JsonElement value) {
        return value != null && !(value instanceof JsonNull);
    }
}
