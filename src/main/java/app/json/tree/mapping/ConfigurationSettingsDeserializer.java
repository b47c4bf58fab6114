package app.json.tree.mapping;

import com.velledex.agent.messaging.model.Account;
import com.velledex.agent.messaging.model.AgentConfigTemplate;
import com.velledex.agent.messaging.model.ConfigurationSettings;

import f.e.d.f_2;
import f.e.d.f_2$a;
import f.e.d.g0.z.e_2;
import f.e.d.n;
import f.e.d.o;
import f.e.d.p;
import f.e.d.q;
import f.e.d.s;
import f.e.d.t;
import f.e.d.u;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds settings member by member; absent or JSON-null members leave the object's own defaults in
 * place.
 */
public class ConfigurationSettingsDeserializer implements p {

    @Override
    public ConfigurationSettings a(q json, Type typeOfT, o context) throws u {
        t jsonObject = json.h();
        ConfigurationSettings settings = new ConfigurationSettings();
        if(isPresent(jsonObject.l("configTemplate"))) {
            q configTemplateJson = jsonObject.l("configTemplate");
            // Reuses the serializer behind the context so nested values get the same adapters and
            // naming strategy.
            f_2 gson = ((f_2$a) context).this$0;
            AgentConfigTemplate configTemplate = (AgentConfigTemplate) (configTemplateJson == null ? null
                    : gson.c(new e_2(configTemplateJson), AgentConfigTemplate.class));
            settings.setConfigTemplate(configTemplate);
        }
        if(isPresent(jsonObject.l("isScout"))) {
            // A non-boolean value here throws from the conversion rather than being skipped.
            boolean isScout = jsonObject.l("isScout").f();
            settings.setIsScout(isScout);
        }
        if(isPresent(jsonObject.l("isGroupScoutEnabled"))) {
            boolean isGroupScoutEnabled = jsonObject.l("isGroupScoutEnabled").f();
            settings.setIsGroupScoutEnabled(isGroupScoutEnabled);
        }
        if(isPresent(jsonObject.l("siteConfigAllowUserSites"))) {
            boolean siteConfigAllowUserSites = jsonObject.l("siteConfigAllowUserSites").f();
            settings.setSiteConfigAllowUserSites(siteConfigAllowUserSites);
        }
        if(isPresent(jsonObject.l("siteConfigDeleteDisallowedUserSites"))) {
            boolean siteConfigDeleteDisallowedUserSites = jsonObject.l("siteConfigDeleteDisallowedUserSites").f();
            settings.setSiteConfigDeleteDisallowedUserSites(siteConfigDeleteDisallowedUserSites);
        }
        if(isPresent(jsonObject.l("readingListPinnedIntervalChoice"))) {
            String readingListPinnedIntervalChoice = jsonObject.l("readingListPinnedIntervalChoice").j();
            settings.setReadingListPinnedIntervalChoice(readingListPinnedIntervalChoice);
        }
        if(isPresent(jsonObject.l("readingListFollowedIntervalChoice"))) {
            String readingListFollowedIntervalChoice = jsonObject.l("readingListFollowedIntervalChoice").j();
            settings.setReadingListFollowedIntervalChoice(readingListFollowedIntervalChoice);
        }
        // A serverAccounts value that is present but not an array is ignored, leaving the accounts
        // unset.
        if(isPresent(jsonObject.l("serverAccounts"))) {
            q accounts = jsonObject.l("serverAccounts");
            if(accounts instanceof n) {
                n jsonArray = accounts.g();
                List<Account> serverAccounts = new ArrayList<Account>(jsonArray.size());
                // Elements keep array order; each is deserialized as Account, so the underscore
                // naming rule applies.
                for(q element : jsonArray) {
                    f_2 gson = ((f_2$a) context).this$0;
                    Account serverAccount = (Account) (element == null ? null
                            : gson.c(new e_2(element), Account.class));
                    serverAccounts.add(serverAccount);
                }
                settings.setServerAccounts(serverAccounts);
            }
        }
        return settings;
    }

    /**
     * Treats both a missing member and an explicit JSON null as absent.
     */
    public final boolean isPresent(q value) {
        return value != null && !(value instanceof s);
    }
}
