/*
 * Shows the data saver screen. It loads the feature UI config, gets its dependencies injected and
 * finds its savings views, and if the config allows it, lets the parent layout open a
 * subclass-chosen activity. Each resume does three things: it syncs the on/off button with
 * `featureManager`, refreshes the cache-percent summary, and shows the stored
 * `UIHelper.monthlyDataSavings` at once. A new `MonthlyStatsTask` then delivers a fresh savings
 * string to `updateSavings` through `onPostExecute`. Toggling the button writes straight back to
 * `featureManager`, and changes to the cache-percent preference re-run the summary update.
 */
package com.velledex.cacheengine.app.datasaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import androidx.preference.PreferenceFragmentCompat;

import app.prefs.TextUtils2;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.dimens.DrawableIds;
import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.dimens.ViewIds;
import app.cache.usage.CacheBackend;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;

import org.slf4j.Logger;

/**
 * Subclasses only have to supply the activity class opened when the parent layout is tapped.
 */
public abstract class SimpleDataSaverActivity extends SimpleBaseActivity {
    /**
     * Assigned before `super.onCreate`, so `getBaseTitle` and `getFeatureUIConfig` return it even
     * if the base class calls them during its own creation.
     */
    private FeatureUIConfig.DataDoubleFeatureUIConfig featureUIConfig;

    public LinearLayout savingsLayout;
    public View marginView;
    public TextView savingsTextView;

    public MonthlyStatsTask monthlyStatsTask;

    /**
     * Loads the savings figure in the background and hands it to this activity's `updateSavings`.
     */
    public class MonthlyStatsTask extends UIHelper.StatsLoadTask {
        public MonthlyStatsTask(Context context, Logger log, PreferencesApi sharedPrefs, DaoProvider daoProvider, SessionManager sessionManager, SessionProvider sessionProvider, CacheBackend cacheUsage) {
            super(context, log, sharedPrefs, daoProvider, sessionManager, sessionProvider, false, false, cacheUsage);
        }

        @Override
        public void onPostExecute(Object savings) {
            // The task's result must be a String such as "120 MB". Any other type fails this cast,
            // and `updateSavings` needs at least an amount and a unit separated by a space.
            String savingsStr = (String) savings;
            updateSavings(savingsStr);
        }
    }

    /**
     * Builds the cache-percent summary from the stored string and mirrors it into the integer
     * `CACHE_PERCENT` preference. For example, stored "75" gives the summary "75%%" and writes 75;
     * stored "abc" logs a warning and falls back to 50.
     */
    private void updateCachePercentSummary() {
        // When the config hides this setting, the fragment removes the preference, so there is
        // nothing to update.
        if (featureUIConfig.isHideSettingCacheUsage()) {
            // not using the list preference
            return;
        }

        PreferenceFragmentCompat prefFragment = (PreferenceFragmentCompat) getSupportFragmentManager().findFragmentById(ViewIds.simple_data_saver_preference_fragment_id);
        PrefKey cachePercentPrefKey = PrefKey.CACHE_PERCENTAGE_NEW;
        ListPreference cachePercentPreference = (ListPreference) prefFragment.findPreference("pref_cache_percent_new");
        String newString = moboSharedPrefs.getString(cachePercentPrefKey);
        int newInt = 50;
        try {
            newInt = Integer.parseInt(newString);
        } catch (Exception ex) {
            LOGGER.warn("updateCachePercentSummary - couldn't parse " + newString + ": " + ex);
        }
        String newSummary = newInt + "%%";
        cachePercentPreference.setSummary(newSummary);
        // Runs on both the parsed and the fallback path, so `CACHE_PERCENT` always gets a valid
        // integer.
        moboSharedPrefs.setInt(PrefKey.CACHE_PERCENT, newInt);
    }

    /**
     * Makes the on/off button reflect the real optimization state instead of trusting whatever the
     * view last showed.
     */
    private void updateDataSavingsEnabled() {
        if (featureManager.isOptimizationActive()) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public int getContentView() {
        return LayoutRes.simple_data_saver_activity;
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

    public abstract Class<?> getWelviZaActivity();

    /**
     * The button is the only place here that turns optimization on or off.
     */
    @Override
    public void onButtonStateChanged(boolean isOn){
        featureManager.setOptimizationEnabled(isOn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();

        super.onCreate(savedInstanceState);

        ((AppSubcomponent2) AppContextHolder.INSTANCE.forContext(getApplicationContext()).getComponent()).injectDataSaverActivity(this);

        // Runs after injection, so the button starts in the current optimization state.
        updateDataSavingsEnabled();

        savingsLayout = (LinearLayout) findViewById(ViewIds.simple_data_saver_activity_savings_layout);
        marginView = findViewById(ViewIds.simple_parent_activity_gray_margin);
        savingsTextView = (TextView) findViewById(ViewIds.simple_data_saver_activity_savings_textview);
        firstIcon.setImageResource(DrawableIds.data_saver_vise);

        // Only a clickable config makes the whole parent view group launch the subclass's
        // activity.
        if (featureUIConfig.isClickable()) {
            ViewGroup cacheLayout = findViewById(ViewIds.simple_parent_activity_viewgroup);
            cacheLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), getWelviZaActivity());
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Creates a new task on each resume. Its result arrives later through `onPostExecute`,
        // while the `updateSavings` call below shows the last stored value right away.
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, cacheUsage);
        monthlyStatsTask.execute();

        updateDataSavingsEnabled();
        updateCachePercentSummary();
        updateSavings(UIHelper.monthlyDataSavings);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the cache-percent key needs handling here, and it is matched without regard to
        // case.
        if (key.equalsIgnoreCase("pref_cache_percent_new")) {
            updateCachePercentSummary();
        }
    }

    /**
     * Splits the text on spaces: "120 MB" shows "120" large and "MB" in the unit string. Then
     * `TextUtils2.parseSize` turns the whole text into a number, which is divided by 50000, 750000
     * and 7000000 to get counts of emails, web pages and videos. Text with fewer than two tokens
     * leaves every view unchanged.
     */
    public void updateSavings(String newSavings) {
        String[] tokens = newSavings.split(" ");
        if (tokens.length >= 2) {
            String amount = tokens[0];
            String unit = tokens[1];
            firstIconTextLarge.setText(amount);
            firstIconTextSmall.setText(String.format(getString(StringResources.data_savings_unit_saved), unit));
            long savings = TextUtils2.parseSize(newSavings, getDataUnits());
            long emails = savings / 50000; // 50 KB
            long webPages = savings / 750000; // 750 KB
            long videos = savings / 7000000; // 7 MB
            String moreStats = "";
            // A count adds its line only when it is above 2. For example, a parsed value of
            // 10000000 gives 200 emails and 13 pages, but its 1 video is left out.
            if (emails > 2) {
                moreStats = moreStats + "\n" + String.format(getString(StringResources.data_savings_more_emails), emails);
            }
            if (webPages > 2) {
                moreStats = moreStats + "\n" + String.format(getString(StringResources.data_savings_more_web_pages), webPages);
            }
            if (videos > 2) {
                moreStats = moreStats + "\n" + String.format(getString(StringResources.data_savings_more_videos), videos);
            }
            // If no count passed the threshold, the extra-stats block and its gray margin are
            // hidden together.
            if (moreStats.length() > 0) {
                moreStats = getString(StringResources.these_savings) + moreStats;
                savingsTextView.setText(moreStats);
                savingsLayout.setVisibility(View.VISIBLE);
                marginView.setVisibility(View.VISIBLE);
            } else {
                savingsLayout.setVisibility(View.GONE);
                marginView.setVisibility(View.GONE);
            }
        }
    }
}
