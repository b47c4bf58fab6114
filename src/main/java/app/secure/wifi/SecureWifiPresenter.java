/*
 * Presenter for the secure Wi-Fi screen. It reports the feature as enabled once stored counters
 * show secured sessions. It answers each time window by calling buildStats with a day count, which
 * asks the stats repository for secure-Wi-Fi stats with a matching cutoff time. The 24-hour window
 * also fills in a general status line when a view is present.
 */
package app.secure.wifi;

import com.velledex.common.config.LocalizedTextConfig;

import app.datausage.stats.DataUsageStats;
import app.datausage.stats.FeatureStats;
import app.feature.secondary.BaseFeatureSecondaryPresenter;
import app.logging.LoggerProvider;
import app.prefs.FeatureType;
import app.setup.auth.JsonUtils;
import f.g.q.j.database.DaoProvider;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;

public class SecureWifiPresenter extends BaseFeatureSecondaryPresenter<SecureWifiView> {

    /**
     * The logger is named after SecureWifiFragment, not this presenter, so entries appear under
     * the fragment's name.
     */
    public static final Logger log =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SecureWifiFragment.class.getSimpleName());

    public SecureWifiPresenter(DataUsageStats summaryLines, DaoProvider wifiRepository) {
        super(summaryLines, wifiRepository);
    }

    @Override public boolean isEnabled() {
        // The main value of the secure Wi-Fi stats is the all-time count of secured sessions
        // (DataUsageStats.buildSecureStat shows counters.rxBytesA).
        return JsonUtils.loadCounters(usageProvider.getRequestDao(), null, log).rxBytesA > 0L;
    }

    /**
     * generalStatus is filled only while the weak view reference still holds a view. It formats
     * the localized last-day template with a fixed literal argument, and generalSubString is
     * always cleared.
     */
    @Override public FeatureStats getLast24HoursStats() {
        FeatureStats stats = buildStats(FeatureStats.ZERO_VALUE);
        WeakReference<SecureWifiView> viewReference = this.viewRef;
        SecureWifiView view = viewReference != null ? viewReference.get() : null;

        stats.generalStatus = view == null
                ? null
                : String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureGeneralStatusLastDay.name()),
                        "[SSID_Name_can_be_long]");

        stats.generalSubString = null;

        return stats;
    }

    /**
     * Each window passes its day constant to buildStats. SIX_VALUE is used for 7 days and
     * TWENTY_NINE_VALUE for 4 weeks.
     */
    @Override public FeatureStats getLast7DaysStats() {

        return buildStats(FeatureStats.SIX_VALUE);
    }

    @Override public FeatureStats getLast4WeeksStats() {

        return buildStats(FeatureStats.TWENTY_NINE_VALUE);
    }

    /**
     * A null day count stands for all time and is passed through unchanged to both
     * resolveCutoffTime and buildSecureStat.
     */
    @Override public FeatureStats getAllTimeStats() {

        return buildStats(null);
    }

    /**
     * days and its derived cutoff time go together, so both always describe the same window.
     */
    public final FeatureStats buildStats(Integer days) {
        return statsRepository.buildSecureStat(days, resolveCutoffTime(days), DataUsageStats.getUnitNames());
    }

    @Override public FeatureType getFeature() {
        return FeatureType.SECUREWIFI;
    }
}
