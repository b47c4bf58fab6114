/*
 * Builds the more screen from a preference resource, then, inside onCreate, localizes titles,
 * attaches links and click actions, and removes items according to the remote menu config.
 * Injected helpers are set at the start of onCreate and used later by the click listeners. A
 * hidden developer entry counts taps in the tapCount field: the count is seeded from the stored
 * DEVELOPER_MODE value, written back once it reaches the unlock step, and from then on each tap
 * opens developer options. Everything is wired in one pass, so config values reflect the moment
 * the fragment was created.
 */
package app.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.app.main.more.MoreActivity;
import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;

import app.cache.usage.ProblemReportBackend;
import app.cache.manager.ProblemReportSender;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.dimens.IdResources;
import app.dimens.StringResources;
import app.preference.BasePreferenceFragment;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import f.g.q.j.session.SessionManager;
import app.setup.model.FeatureController;
import app.util.StringUtils;

import javax.inject.Inject;

public class MoreSettingsFragment extends BasePreferenceFragment {

    /**
     * Key of the preference whose taps unlock developer options; it is assigned in the static
     * block and looked up in onCreate.
     */
    public static final String UNLOCK_PREF_KEY;
    /** Number of successive taps to development unlock. */
    public int tapCount = 0;

    /**
     * The injected fields are filled by the injectDomainHandler call in onCreate, so they are
     * usable only after that call; the silent support report passes this one and the others to
     * ProblemReportSender.
     */
    @Inject public ProblemReportBackend eventTracker;
    @Inject public ProblemReportSender sessionState;
    @Inject public SessionManager featureFlags;
    /**
     * Read for the DEVELOPER_MODE count when the screen is built and written when the tap counter
     * unlocks developer options.
     */
    @Inject public PreferencesApi devOptionsStore;
    /**
     * Its isSupported result decides whether the configure item stays and whether it opens
     * SettingsActivity.
     */
    @Inject public FeatureController proGate;

    static {
        PrefKey developerModeKey = PrefKey.DEVELOPER_MODE;
        UNLOCK_PREF_KEY = "pref_unlock_dev";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass setup runs first, and injection must finish before devOptionsStore and
        // proGate are read further down.
        super.onCreate(savedInstanceState);
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getActivity()).getSubcomponent())
                .injectDomainHandler(this);
        // Every findPreference lookup below depends on keys defined in this resource, and every
        // later removal acts on the tree it creates.
        addPreferencesFromResource(IdResources.more);

        // Initialize remote configuration values
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        // Menu and problem report settings are read once here, so a config change shows only when
        // onCreate runs again.
        MenuConfig menuConfig = globalConfig.getMenuConfig();
        ProblemReportConfig problemReportConfig = globalConfig.getProblemReportConfig();
        String problemReportDeepLinkHostname = problemReportConfig.getDeepLinkHostname();
        String problemReportDeepLinkPath = problemReportConfig.getDeepLinkPathProblemReportForm();


        // ------------------Support Category ---------------------
        PreferenceCategory catSupport = (PreferenceCategory) findPreference("pref_cat_support");
        Preference problemReportPreference = findPreference("pref_problem_report");
        Preference onlineDocumentationPreference = findPreference("onlineDocumentation");
        Preference prefUnsubscribe = findPreference("pref_un_subscribe");
        Preference frequentlyAskedQuestionsPreference = findPreference("pref_frequently_asked_questions");
        // ---------------About Category----------------------------
        PreferenceCategory catAbout = (PreferenceCategory) findPreference("pref_cat_about");
        Preference versionPreference = findPreference("pref_version");
        Preference websitePreference = findPreference("pref_main_website");
        Preference licensesPreference = findPreference("pref_licenses");
        Preference privacyPolicyPreference = findPreference("pref_privacy_policy");
        Preference termsPreference = findPreference("pref_terms");

        // The click listener captures these and builds the URL only when the item is tapped.
        String problemReportHostname = problemReportDeepLinkHostname;
        String problemReportPath = problemReportDeepLinkPath;
        // It is assigned only in the branch where the support item is kept, which is also the only
        // place it is read, so definite assignment holds.
        final String onlineDocsUrl;

        //  ----------------Settings Category--------------------
        PreferenceCategory catSettings = (PreferenceCategory) findPreference("pref_settings");
        Preference preferenceConfig = findPreference("pref_configure_app");
        // This unlock entry gets its title and tap listener at the end of onCreate, once
        // showDevOptions is known.
        Preference devOpsNotify = findPreference(UNLOCK_PREF_KEY);


        // ------------ Contact Category --------------------
        PreferenceCategory catEmail = (PreferenceCategory) findPreference("pref_contact_melvinor");
        Preference preferenceRmi = findPreference("pref_request_more_info");

        // When contact is hidden, both the contact category and the request-more-info item are
        // removed from the screen root. Otherwise they get localized titles and the configured
        // link.
        if (menuConfig.isHideContact()) {
            getPreferenceScreen().removePreference(catEmail);
            getPreferenceScreen().removePreference(preferenceRmi);
        } else {
            setTitleText(catEmail,
                    LocalizedTextConfig.get(CustomizableStrings.contactAppName.name()));

            setTitleText(preferenceRmi,
                    LocalizedTextConfig.get(CustomizableStrings.requestMoreInfo.name()));

            ExternalLinks externalLinks = globalConfig.getExternalLinks();
            String requestMoreInfo = externalLinks.getRequestMoreInfo();

            setLinkUrl(preferenceRmi, requestMoreInfo);
        }

        // Localize preference values
        setTitleText(
                catSupport,
                LocalizedTextConfig.get(CustomizableStrings.support.name()));
        setTitleText(
                problemReportPreference,
                LocalizedTextConfig.get(CustomizableStrings.reportProblem.name()));
        setTitleText(
                onlineDocumentationPreference,
                LocalizedTextConfig.get(CustomizableStrings.supportTitleOverride.name()));
        // The unsubscribe title is blanked, and the item is later removed from the support
        // category anyway.
        setTitleText(prefUnsubscribe, "");
        setTitleText(
                frequentlyAskedQuestionsPreference,
                LocalizedTextConfig.get(CustomizableStrings.frequentlyAskedQuestions.name()));
        setTitleText(
                catAbout,
                LocalizedTextConfig.get(CustomizableStrings.about.name()));
        setTitleText(
                versionPreference,
                LocalizedTextConfig.get(CustomizableStrings.versionCopyrightPatents.name()));
        setTitleText(
                websitePreference,
                LocalizedTextConfig.get(CustomizableStrings.websiteTitleOverride.name()));
        setTitleText(
                licensesPreference,
                LocalizedTextConfig.get(CustomizableStrings.thirdPartyLicenses.name()));
        setTitleText(
                privacyPolicyPreference,
                LocalizedTextConfig.get(CustomizableStrings.privacyPolicy.name()));
        setTitleText(
                termsPreference,
                LocalizedTextConfig.get(CustomizableStrings.termsOfService.name()));
        setTitleText(
                catSettings,
                LocalizedTextConfig.get(CustomizableStrings.settingsTitle.name()));
        setTitleText(
                preferenceConfig,
                LocalizedTextConfig.get(CustomizableStrings.configureTheApp.name()));

        // Set link URLs
        ExternalLinks externalLinks = globalConfig.getExternalLinks();
        // FAQ, website, privacy and terms links come from the same external link config. The
        // website link is set again below when the website item is kept.
        setLinkUrl(frequentlyAskedQuestionsPreference, externalLinks.getFaqs());
        setLinkUrl(websitePreference, externalLinks.getWebsite());
        setLinkUrl(privacyPolicyPreference, externalLinks.getPrivacyPolicy());
        setLinkUrl(termsPreference, externalLinks.getTermsAndConditions());

        //  -----------------------------------------------------------------------
        //  The stored tap count seeds the counter; developer options are unlocked above 8.
        final boolean showDevOptions = (tapCount = devOptionsStore.getInt(PrefKey.DEVELOPER_MODE)) > 8;

        // ---------- Configure App ----------
        if (preferenceConfig != null) {
            // When configure is unsupported, the item is dropped and the whole settings category
            // goes too unless developer options are unlocked. For example, a stored count of 9
            // keeps the category, while 3 removes it.
            if (!proGate.isSupported()) {
                // Not supported, hide preference configuration.
                catSettings.removePreference(preferenceConfig);
                if (!showDevOptions) {
                    getPreferenceScreen().removePreference(catSettings);
                }
            } else {
                // Launch configure activity intent
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Attaching the intent makes a tap on the item start SettingsActivity without a
                // click listener.
                preferenceConfig.setIntent(intent);
            }
        }

        // Show website option only if enabled
        if (websitePreference != null) {
            // A hidden website item is removed. Otherwise a non-empty title override is passed
            // through formatter.resolveValue before it is shown.
            if (menuConfig.isHideWebsite()) {
                catAbout.removePreference(websitePreference);
            } else {
                String websiteTitleOverride = menuConfig.getWebsiteTitleOverride();
                if (!StringUtils.isEmpty(websiteTitleOverride)) {
                    websitePreference.setTitle(formatter.resolveValue(websiteTitleOverride));
                }

                // Set link on Website Preference.
                String websiteUrl = externalLinks.getWebsite();
                setLinkUrl(websitePreference, websiteUrl);
            }
        }

        // This reads the stored count again instead of tapCount. The item is removed only when
        // config hides it and the stored count is below 8, so a stored 9 keeps it visible. If the
        // host or path is empty, no listener is attached.
        if (menuConfig.isHideReportProblem() && (devOptionsStore.getInt(PrefKey.DEVELOPER_MODE) < 8)) {
            catSupport.removePreference(problemReportPreference);
        } else if (StringUtils.isNotEmpty(problemReportHostname)
                && StringUtils.isNotEmpty(problemReportPath)) {
            problemReportPreference
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            String url = "https://" + problemReportHostname + problemReportPath;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    });
        }

        //Show support option only if enabled
        if (onlineDocumentationPreference != null) {
            // A hidden support item is removed. Unlike the website override, the support title
            // override is set without being resolved.
            if (menuConfig.isHideSupport()) {
                catSupport.removePreference(onlineDocumentationPreference);
            } else {
                String supportTitle = menuConfig.getSupportTitleOverride();
                if (!StringUtils.isEmpty(supportTitle)) {
                    onlineDocumentationPreference.setTitle(menuConfig.getSupportTitleOverride());
                }

                onlineDocsUrl = externalLinks.getOnlineDocumentation();

                // In silent mode a tap first requests a problem report, then opens the resolved
                // documentation URL. Otherwise the item is a plain link.
                if (menuConfig.isSupportSendSilentPr()) {
                    onlineDocumentationPreference
                            .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    ProblemReportSender.sendReportAsync(
                                            "Menu Support silent PR",
                                            devOptionsStore,
                                            featureFlags,
                                            eventTracker,
                                            null,
                                            sessionState);

                                    // The documentation URL is resolved at tap time, not when the
                                    // screen is built.
                                    String url = formatter.resolveValue(onlineDocsUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                    return true;
                                }
                            });
                } else {
                    setLinkUrl(onlineDocumentationPreference, onlineDocsUrl);
                }
            }
        }

        // Remove unsubscribe preference
        catSupport.removePreference(prefUnsubscribe);

        // Set text on preferenceDevOpts
        if (showDevOptions) {
            // Unlocked entries show the developer settings title. Locked ones stay unlabelled but
            // still count taps.
            devOpsNotify.setTitle(getString(StringResources.pref_developer_settings));
        } else {
            // Developer Menu not active - blank title
            devOpsNotify.setTitle("");
        }

        // Trace from 0: taps 1 to 4 are silent, and taps 5, 6 and 7 toast 3, 2 and 1 away. On tap
        // 8 the count reaches 8, it is bumped to 9 and stored, the title changes, and the
        // developer screen opens on that same tap.
        devOpsNotify.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Increment tap count
                if (tapCount < 8) {
                    // The counter stops at 8, so only the unlock step below moves it past that.
                    tapCount++;
                }
                // Show toast start
                if (tapCount > 4 && tapCount < 8) {
                    Toast.makeText(getActivity(),
                            "You are now " + (8 - tapCount) + " away from unlocking dev options.",
                            Toast.LENGTH_SHORT).show();
                }
                // Enable dev options if unlocked
                if (tapCount == 8) {
                    // The bump to 9 makes the unlock branch run once and lets the same tap fall
                    // through to the launch check. The stored 9 also passes the greater-than-8
                    // test on later screens.
                    tapCount++;
                    devOptionsStore.setInt(PrefKey.DEVELOPER_MODE, tapCount);
                    preference.setTitle(getString(StringResources.pref_developer_settings));
                }
                // Start developer activity
                if (tapCount > 8) {
                    // The cast requires the host activity to be a MoreActivity, whose two-argument
                    // startActivity launches the developer screen.
                    Intent intent = new Intent(getActivity(), DevOptionsActivity.class);
                    ((MoreActivity) getActivity()).startActivity(intent, false);
                }
                // Returning true marks every tap as handled, including taps that only counted.
                return true;
            }
        });
    }
}
