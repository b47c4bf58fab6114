/*
 * Loads app and host allow lists and block lists from the network-restriction section of the
 * global configuration when constructed. It also offers a regex test of a host against a pattern
 * set. App entries are resolved to integer IDs through AppIdResolver and host entries are compiled
 * as regular expressions; in both cases a bad entry is logged and skipped. A list absent from
 * configuration stays null, which differs from an empty set. loadRestrictions can be called again
 * to replace all four sets.
 */
package app.bandwidth;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;

import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public class NetworkRestrictions {

    public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(NetworkRestrictions.class.getSimpleName());

	public final AppIdResolver appResolver;
	public final String selfHost;

	public final PreferencesApi settings;
	public Set<Integer> appWhitelist = null;
	public Set<Pattern> hostWhitelist;
	public Set<Integer> appBlacklist = null;
	public Set<Pattern> hostBlacklist;

	public NetworkRestrictions(MoboConfig configInstance, AppIdResolver appIdResolver, String selfHost, PreferencesApi settings) {

		this.appResolver = appIdResolver;

		this.selfHost = selfHost;

		this.settings = settings;

		final GlobalConfig global = configInstance.getGlobal();

		loadRestrictions(global);
	}

	public final boolean matchesAny(String host, Set<Pattern> blockedHosts) {

    	// A null pattern set or a null host counts as no match.
    	if(blockedHosts == null || host == null) {
    		return false;
    	}

		for(Pattern p : blockedHosts) {

			// matches() needs the whole host to fit the pattern, so .*\.example\.com matches
			// a.example.com but not a.example.com:443.
			if(p.matcher(host).matches()) {
				return true;
			}
		}

		return false;
    }

    public final Set<Integer> resolveApps(String[] entries, String category, boolean forceIncudeSelf) {
		logger.warn("Updating {} apps: {}", category, entries);


    	Set<Integer> rules = null;
    	if(entries != null) {

    		rules = new HashSet<Integer>();
    		for(String app : entries) {
    			try {
    				rules.add(appResolver.resolveAppId(app));
    			} catch (WrappedException ex) {
    				logger.error("Skipping unknown app: {}", app);
    			}
    		}

    		// Only the whitelist passes true, so whenever a whitelist is configured the selfHost
    		// name is resolved and its app ID added to it.
    		if(forceIncudeSelf){

    			try {
    				rules.add(appResolver.resolveAppId(selfHost));
    				} catch (WrappedException ex) {
    				logger.error("Unable to " + category + " self: " + selfHost);
    				}
    		}

    		logger.warn("Setting app {}: {}", category, rules.toString());

    	}
    	return rules;
    }

    public void loadRestrictions(final GlobalConfig global) {

		appWhitelist = resolveApps(global.getRestrictNetworkConfig().getAppWhitelist(), "whitelist", true);

		hostWhitelist = compilePatterns(global.getRestrictNetworkConfig().getHostWhitelistRegex(), "whitelist");

		appBlacklist = resolveApps(global.getRestrictNetworkConfig().getAppBlacklist(), "blacklist", false);

		hostBlacklist = compilePatterns(global.getRestrictNetworkConfig().getHostBlacklistRegex(), "blacklist");
	}

    public final Set<Pattern> compilePatterns(String[] entries, String category) {

		logger.warn("Updating {} hosts: {}", category, entries);

		Set<Pattern> rules = null;
		if(entries != null) {

    		rules = new HashSet<Pattern>();
    		for(String regex : entries) {
    			try {
    				rules.add(Pattern.compile(regex));
    			} catch (PatternSyntaxException ex) {
    				logger.error("Skipping bad host pattern: {}, {}", regex, ex.getMessage());
    			}
    		}

    		logger.warn("Setting app {}: {}", category, rules.toString());
    	}

		return rules;
	}

}
