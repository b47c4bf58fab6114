package com.velledex.cacheengine.app.misc;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.velledex.cacheengine.R;

import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProblemReportSender;
import app.cache.usage.ProblemReportBackend;
import app.di.AppContextHolder;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.ui.listeners.DevOptionsUnlockListener;
import app.ui.listeners.ResubscribePreferenceListener;
import app.ui.listeners.SubscribePreferenceListener;
import app.ui.listeners.SupportLinkPreferenceListener;
import app.ui.listeners.UnsubscribePreferenceListener;

import f.g.q.j.session.SessionManager;

import javax.inject.Inject;

/**
 * The help screen: reporting a problem, the subscription entries and the version, whose taps
 * unlock the developer options.
 */
public class HelpActivity extends PreferenceActivity {

    @Inject
    public PreferencesApi settingsStore;

    /** For the silent problem report sent when a support link is opened. */
    @Inject
    public SessionManager analytics;

    @Inject
    public ProblemReportBackend deepLinkHandler;

    @Inject
    public ProblemReportSender sessionManager;

    public final SupportLinks titleResolver = new SupportLinks();

    /** Taps on the version so far; 9 once the developer options are unlocked. */
    public int developerMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
        // The tap count starts from the stored value rather than zero.
        developerMode = settingsStore.getInt(PrefKey.DEVELOPER_MODE);

        // The preferences must be inflated before any findPreference call; a key missing from
        // R.xml.help gives null, and the chained call throws.
        addPreferencesFromResource(R.xml.help);
        findPreference("pref_problem_report").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(HelpActivity.this, SendSupportRequestActivity.class));
                // True marks the click as handled.
                return true;
            }
        });
        findPreference("pref_subscribe").setOnPreferenceClickListener(new SubscribePreferenceListener(this));
        findPreference("pref_resubscribe").setOnPreferenceClickListener(new ResubscribePreferenceListener(this));
        findPreference("pref_un_subscribe").setOnPreferenceClickListener(new UnsubscribePreferenceListener(this));
        findPreference("pref_version").setOnPreferenceClickListener(new DevOptionsUnlockListener(this));
        // Each support entry gets a listener that carries its own key.
        for (String key : SupportLinks.KEYS) {
            findPreference(key).setOnPreferenceClickListener(new SupportLinkPreferenceListener(this, key));
        }
    }

    /** The configured address of each support link of the screen, by preference key. */
    public static class SupportLinks {
        /**
         * Every key here has to exist in R.xml.help, or the loop in onCreate throws.
         */
        public static final String[] KEYS = {"onlineDocumentation", "pref_frequently_asked_questions"};

        public String getUrl(String key) {
            // The links are read from the configuration on each call, not kept.
            ExternalLinks links = MoboConfigInstance.get().getGlobal().getExternalLinks();
            // Any other key, "onlineDocumentation" included, resolves to the documentation
            // address.
            if ("pref_frequently_asked_questions".equals(key)) {
                return links.getFaqs();
            }
            return links.getOnlineDocumentation();
        }
    }
}
