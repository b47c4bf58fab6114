package app.cache.usage;

import java.util.List;

/**
 * Read-only view over settings; none of its methods are called from CacheUsageDataSource.
 */
public interface SettingsReader {
    List<String> listKeys();

    boolean isKnown(String key);

    String formatLabel(boolean first, boolean second);

    boolean hasFlag(String flag);

    String getToken();

    String getRegion();

    String getLocale();

    String getHost();

    /**
     * The flag picks which port is returned.
     */
    String getPort(boolean secure);

    List<String> listNames();

    String getPath();

    boolean isEnabled();

    boolean isReadOnly();

    boolean isSecure();

    String getOwner();

    String getLabel();

    /** MCC+MNC of each active SIM (BasePauseService's SIM restriction). */
    List<String> getSimMccMncList();

    /** MCC+MNC of the registered mobile network, or null. */
    String getNetworkMccMnc();
}
