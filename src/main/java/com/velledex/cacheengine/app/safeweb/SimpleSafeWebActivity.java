/*
 * Abstract base for the web-protection feature screen. It toggles blocking through featureManager,
 * shows a blocked-items count and a 30-day scanned-requests count. The blocked count comes either
 * from a background web API fetch or from a static text in UIHelper, depending on global config.
 * onCreate loads config before the superclass runs, then injects, wires views and sizes the
 * preference fragment. onResume refreshes the button state and both counts.
 */
package com.velledex.cacheengine.app.safeweb;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.ResultCallback;
import app.datausage.stats.DataUsageStats;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.safeweb.callbacks.ItemsBlockedUpdater;
import app.dimens.DrawableIds;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.core.web.akamai.AkamaiFetchRunnable;
import app.core.web.akamai.AkamaiWebApi;

import java.text.DecimalFormat;

public abstract class SimpleSafeWebActivity extends SimpleBaseActivity {

    /**
     * The window, in days, passed to countRequestsScanned.
     */
    private static final int STATISTIC_DAYS = 30;

    private GlobalConfig config;

    public TextView itemsBlocked;

    private AkamaiWebApi akamaiWebApi;

    private FeatureUIConfig.SafeWebFeatureUIConfig featureUIConfig;

    /**
     * Re-syncs the button from featureManager on every resume, so a change made elsewhere shows up
     * here.
     */
    private void updateWebLevelEnabled() {
        if (featureManager.isBlockingActive()) {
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
        return LayoutRes.simple_safe_web_activity;
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

    @Override
    public void onButtonStateChanged(boolean newButtonOn) {
        featureManager.setBlockingEnabled(newButtonOn);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Config is loaded before super.onCreate, so getBaseTitle and getFeatureUIConfig return a
        // value if the superclass calls them.
        config = MoboConfigInstance.get().getGlobal();
        featureUIConfig = config.getFeatureUI().getSafeWebFeatureUI();

        super.onCreate(icicle);
        AppSubcomponent2 appSubcomponent =
                (AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent();
        appSubcomponent.injectSafeWebActivity(this);

        itemsBlocked = (TextView) findViewById(ViewIds.simple_safe_web_activity_textview_big);

        ((TextView) findViewById(ViewIds.items_blocked_text)).setText(featureUIConfig.getItemsBlockedSuffix());

        firstIcon.setImageResource(DrawableIds.safe_web_files);

        onOffButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Turning off goes through the confirmation in showOffAlert. Turning on reuses
                // buttonOnListener directly with BUTTON_POSITIVE and a null dialog.
                if (buttonOn) {
                    showOffAlert();
                } else {
                    buttonOnListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        akamaiWebApi = new AkamaiWebApi(config.getAkamaiWebApi());

        // Without the web API, the preference fragment is fixed at 70dp, converted to pixels; for
        // example, at density 2.0 that gives 140. The int cast truncates any fraction.
        if (!config.isUseAkamaiWebApi()) {
            Fragment containingFragment = getFragmentManager().findFragmentById(
                    ViewIds.simple_safe_web_preference_fragment_id);

            if (containingFragment != null) {
                ViewGroup.LayoutParams params = containingFragment.getView().getLayoutParams();
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                        getResources().getDisplayMetrics());
                containingFragment.getView().setLayoutParams(params);
            }
        }
    }

    public DialogInterface.OnClickListener buttonOnListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts. It switches the button on, then forwards the new
            // state to featureManager.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                setOnOffButtonOn();
                onButtonStateChanged(buttonOn);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        updateWebLevelEnabled();
        if (config.isUseAkamaiWebApi()) {
            ResultCallback blockedCountCallback = new ResultCallback() {

                @Override
                public void callback(Object result) {
                    // The result is cast to Integer, so the fetch must deliver an Integer or null.
                    // The callback may run on the fetch thread, so the view update is posted with
                    // runOnUiThread.
                    final Integer formattedBlockedCount = (Integer) result;
                    runOnUiThread(new ItemsBlockedUpdater(SimpleSafeWebActivity.this, formattedBlockedCount));
                }
            };
            // fetch the blocked count off the main thread
            new Thread(new AkamaiFetchRunnable(akamaiWebApi, jsonParser, blockedCountCallback)).start();
        } else {
            itemsBlocked.setText(UIHelper.maliciousSitesBlocked);
        }

        // Groups thousands; for example, 1234567 becomes "1,234,567" in a locale that uses commas.
        DecimalFormat formatter = new DecimalFormat("#,###");

        DataUsageStats stats = UIHelper.createStats(getApplicationContext(),
                moboSharedPrefs, dataUsageDataSourceFactory,
                domainBlacklistDataSourceFactory, objectStoreManager, cacheUsage);

        // Counts scanned requests over the last STATISTIC_DAYS days, from stats rebuilt on each
        // resume.
        firstIconTextLarge.setText((formatter.format(stats
                .countRequestsScanned(STATISTIC_DAYS))));
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.itemsScannedSuffix.name()));
    }
}
