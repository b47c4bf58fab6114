package app.cache.usage;

import com.velledex.common.config.DomainMatcherConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds one throttling rule set. The constructor replaces null domain and content-type inputs with
 * empty values, so readers never see null for those four fields; bitrates and uid may stay null.
 */
public class EffectiveBitrateConfig {
    public final String configName;
    public final int[] bitrates;
    /** Maximum throttling speed in kilobits per second for this endpoint. */
    public final int maxKbps;
    /** user ID */
    public final Integer uid;

    /** Domain name patterns to match for throttling. */
    public final DomainMatcherConfig[] throttledDomains;

    /** Content types to match for throttling. */
    public final List<String> throttledContentTypes;
    /** Domain name patterns to match for domains that should be excluded from throttling. */
    public final DomainMatcherConfig[] excludedDomains;
    /** Content types that should be excluded from throttling. */
    public final List<String> excludedContentTypes;

    /**
     * @param configName config name
     * @param maxKbps maximum download speed in kilobits per second.
     * @param bitrates bitrates for accelerated media
     * @param throttledDomains list of domain name patterns to throttle. Null is treated as an empty list.
     * @param throttledContentTypes list of MIME types to throttle. Null is treated as an empty list.
     * @param excludedDomains list of domain name patterns to exclude from throttling.
     * @param excludedContentTypes list of MIME types not to throttle.
     * @param uid user ID
     */
    public EffectiveBitrateConfig(
            String configName,
            int maxKbps,
            int[] bitrates,
            Integer uid,
            DomainMatcherConfig[] throttledDomains,
            String[] throttledContentTypes,
            String[] excludedContentTypes,
            DomainMatcherConfig[] excludedDomains) {
        this.configName = configName;
        this.bitrates = bitrates;
        this.maxKbps = maxKbps;
        this.uid = uid;
        // Arrays are kept as passed, not copied, so later changes by the caller show through here.
        this.excludedDomains = excludedDomains != null ? excludedDomains : new DomainMatcherConfig[0];
        this.throttledDomains = throttledDomains != null ? throttledDomains : new DomainMatcherConfig[0];
        // Arrays.asList is a fixed-size view over the caller's array: add or remove throws, and
        // element changes in the array show through.
        this.throttledContentTypes = (throttledContentTypes == null ? Collections.<String> emptyList() : Arrays.asList(throttledContentTypes));
        this.excludedContentTypes = (excludedContentTypes == null ? Collections.<String> emptyList() : Arrays.asList(excludedContentTypes));
    }

   /**
    * Returns false for a null string or an empty list. A null element in the list throws
    * NullPointerException, and a null list throws as well.
    */
   public static boolean containsIgnoreCase(String s, List<String> list) {
       // return true if list contains string, ignoring case
        if (s==null||list.isEmpty()) {
            return false;
        }
        int limit = list.size();
        for (int i = 0; i < limit; ++i) {
            // Linear scan, fine for short MIME-type lists; an exact-case HashSet would not match
            // ignoring case.
            if (list.get(i).equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // bitrates is left out of the text form.
        return "EffectiveBitrateConfig{" +
                "configName='" + configName + '\'' +
                ", maxKbps=" + maxKbps +
                ", uid=" + uid +
                ", throttledDomains=" + Arrays.toString(throttledDomains) +
                ", throttledContentTypes=" + throttledContentTypes +
                ", excludedDomains=" + Arrays.toString(excludedDomains) +
                ", excludedContentTypes=" + excludedContentTypes +
                '}';
    }
}
