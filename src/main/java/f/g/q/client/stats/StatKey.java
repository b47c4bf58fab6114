/*
 * Base for statistic keys. getClassKey names an open record in StatisticsManager, and getUniqueKey
 * names the bucket its finished records go to. Each key also carries the url and an optional
 * StatEntry that TrafficCounters reads.
 */
package f.g.q.client.stats;

import com.velledex.common.config.MoboConfigInstance;

import java.io.Serializable;
import java.net.MalformedURLException;

import net.jalvovia.util.UrlKey;

public abstract class StatKey implements Serializable {
    public String url;
    public String obfuscatedUrl;
    public StatEntry entry;
    public boolean obfuscated = false;

    public abstract String getUniqueKey();

    public abstract String getClassKey();

    public String getObfuscatedUrl() {
        // The converted url is computed once and cached, and a url that UrlKey rejects is kept as
        // it is. When the config flag is off, the stored field is returned unchanged.
        if (MoboConfigInstance.get().getGlobal().isObfuscateStatUrls()
                && !obfuscated) {
            String obfuscatedUrl = url;
            try {
                obfuscatedUrl = new UrlKey(obfuscatedUrl).url;
            } catch (MalformedURLException e) {
                // do nothing, just proceed with original
            }
            this.obfuscatedUrl = obfuscatedUrl;
            obfuscated = true;
        }
        return obfuscatedUrl;
    }
}
