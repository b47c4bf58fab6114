/*
 * Dagger subcomponent, built from AppModule and scoped @Singleton, that fills in the @Inject
 * members of objects handed to it, such as activities, fragments, preferences, a service and a
 * broadcast receiver. Calling a method with an object injects the fields and methods Dagger finds
 * on the parameter's declared type. Dagger decides what to inject from the parameter type alone,
 * so a method's name need not match the type it takes. With @Singleton, each scoped binding from
 * AppModule is created once per instance of this subcomponent.
 */
package app.di;

import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixActivity;
import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixPreferenceFragment;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;

import app.debug.stats.SavingsFragmentBase;
import app.debug.stats.SettingsFragment;
import app.debug.stats.StatisticsFragmentBase;
import app.debug.stats.StatsDialog;
import app.welviza.HomePresenter;
import app.blocking.BlockFragment;
import app.blocking.chart.BlockChartFragment;
import app.bonding.BondFragment;
import rendalia.BondSessionsFragment;
import app.core.ui.features.screens.secondary.optimize.OptimizeFragment;
import app.core.ui.features.screens.secondary.optimize.chart.UsageChartFragment;
import app.secure.wifi.SecureWifiFragment;
import app.secure.wifi.chart.SecureWifiChartSource;
import app.home.branding.HomeFragment;
import app.ui.settings.MoreSettingsFragment;
import app.settings.feature2.BondingSettingsFragment;
import app.settings.feature2.DataSavingsSettingsFragment;
import app.settings.feature2.FeatureSettingsFragment;
import app.settings.feature2.SafeWebSettingsFragment;
import app.settings.feature2.SecureWifiSettingsFragment;

import dagger.Subcomponent;

import javax.inject.Singleton;

/**
 * Listing AppModule makes its bindings available to every injection method declared here and to
 * any inherited from AppSubcomponent.
 */
@Subcomponent(modules = AppModule.class)
@Singleton
public interface AppSubcomponent2 extends AppSubcomponent
{
    /**
     * Takes the SettingsActivity from the misc package. The one in main.settings is a different
     * type with its own method further down.
     */
    void injectSettingsActivity(SettingsActivity settingsActivity);

    void injectHelpActivity(HelpActivity helpActivity);

    /**
     * Injects an OptimizeFragment, because only the parameter type counts.
     */
    void injectDataSaverHandler(OptimizeFragment optimizeFragment);

    void injectDebugActivity(DebugActivity debugActivity);

    void injectSafeWebActivity(SimpleSafeWebActivity simpleSafeWebActivity);

    /**
     * Injects a SecureWifiSettingsFragment; renaming the method would not change what is injected.
     */
    void injectSafeWebSettings(SecureWifiSettingsFragment secureWifiSettingsFragment);

    void injectBaseActivity(SimpleBaseActivity simpleBaseActivity);

    void injectCaptivePortalActivity(CaptivePortalHandlerActivity captivePortalHandlerActivity);

    void injectSafeWebHandler(FeatureSettingsFragment featureSettingsFragment);

    /**
     * A HomeFragment is injected here; to find the method for a class, search by parameter type
     * rather than by method name.
     */
    void injectSecureWifiHandler(HomeFragment homeFragment);

    /**
     * Takes SavingsFragmentBase, so an object passed here is injected only for members declared on
     * SavingsFragmentBase and its supertypes.
     */
    void injectSubscriptionHandler(SavingsFragmentBase savingsFragmentBase);

    void injectSubscriptionsActivity(SubscriptionsActivity subscriptionsActivity);

    void injectLanriLixHandler(StatsDialog statsDialog);

    void injectDataSaverSettings(StatisticsFragmentBase statisticsFragmentBase);

    void injectDataSaverActivity(SimpleDataSaverActivity simpleDataSaverActivity);

    void injectSecureWifiActivity(SimpleSecureWifiActivity simpleSecureWifiActivity);

    void injectUnsecuredWifiActivity(UnsecuredWifiNetworkActivity unsecuredWifiNetworkActivity);

    void injectSafeWebFilter(BondingSettingsFragment bondingSettingsFragment);

    void injectLanriLixActivity(SimpleLanriLixActivity simpleLanriLixActivity);

    void injectLanriLixSettings(SettingsFragment settingsFragment);

    void injectWebViewActivity(WebViewActivity webViewActivity);

    void injectSupportRequestActivity(SendSupportRequestActivity sendSupportRequestActivity);

    void injectConnectionMonitorActivity(ConnectionMonitorActivity connectionMonitorActivity);

    /**
     * Fragments from the blocking, bonding, chart and settings packages are injected through
     * methods named after data saver, safe web and similar; each one acts only on its parameter's
     * type.
     */
    void injectDataSaverController(BlockChartFragment blockChartFragment);

    void injectSafeWebController(SafeWebSettingsFragment safeWebSettingsFragment);

    void injectSafeWebReceiver(DataSavingsSettingsFragment dataSavingsSettingsFragment);

    void injectDataSaverReceiver(SecureWifiFragment secureWifiFragment);

    void injectSecureWifiService(SecureWifiIntentService secureWifiIntentService);

    void injectConfigHandler(HomePresenter homePresenter);

    void injectWelviZaActivity(SimpleWelviZaActivity simpleWelviZaActivity);

    void injectSecureWifiSettings(SecureWifiSettings secureWifiSettings);

    void injectMitmWarningActivity(MITMWarningActivity mITMWarningActivity);

    /**
     * Preference subclasses such as VersionDialogPreference and DnsPreference are injected the
     * same way, by passing the instance in.
     */
    void injectVersionPreference(VersionDialogPreference versionDialogPreference);

    void injectDataSaverPreference(BondSessionsFragment bondSessionsFragment);

    void injectIconTextActivity(SimpleIconTextActivity simpleIconTextActivity);

    void injectDataSaverSetup(SecureWifiChartSource secureWifiChartSource);

    void injectDoNotWarnActivity(DoNotWarnListActivity doNotWarnListActivity);

    void injectHeadsUpReceiver(SecureWifiHeadsUpNotificationBroadcastReceiver secureWifiHeadsUpNotificationBroadcastReceiver);

    /**
     * Fully qualified because SettingsActivity is already imported from the misc package; Dagger
     * treats the two as unrelated types.
     */
    void injectMainSettingsActivity(com.velledex.cacheengine.app.main.settings.SettingsActivity settingsActivity);

    void injectDataSaverModel(BlockFragment blockFragment);

    void injectDataSaverDialog(BondFragment bondFragment);

    void injectDomainHandler(MoreSettingsFragment moreSettingsFragment);

    void injectManageSpaceActivity(ManageSpaceActivity manageSpaceActivity);

    void injectDataSaverCallback(UsageChartFragment usageChartFragment);

    void injectDomainBlacklistActivity(DomainBlacklistDialogActivity domainBlacklistDialogActivity);

    void injectDnsPreference(DnsPreference dnsPreference);

    /**
     * This method and the two after it inject preference fragments for data saver, safe web and
     * LanriLix, each through its own concrete type.
     */
    void injectDataSaverFragment(SimpleDataSaversPreferenceFragment simpleDataSaversPreferenceFragment);

    /**
     * This injects WelviZaActivity. SimpleWelviZaActivity has its own method above, because
     * Dagger injects only the declared type's members.
     */
    void injectWelviZaView(WelviZaActivity welviZaActivity);

    void injectSafeWebFragment(SimpleSafeWebPreferenceFragment simpleSafeWebPreferenceFragment);

    void injectLanriLixFragment(SimpleLanriLixPreferenceFragment simpleLanriLixPreferenceFragment);
}
