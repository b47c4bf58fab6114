/*
 * Runs the bonding feature screen. onCreate loads the feature UI config, injects dependencies and
 * binds the stat text views. Each onResume starts a BoostStatsTask and fills the views at once
 * from the static figures held by UIHelper. The task fills them again when it finishes. When the
 * on/off button changes, featureManager is asked to set bonding through a validator from
 * makeLanriLixValidator, which refuses to turn bonding on while the connection controller is not
 * active. The button's shown state is then read back from featureManager rather than taken from
 * the requested value.
 */
package com.velledex.cacheengine.app.lanrilix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.TextUtils2;
import app.prefs.PreferencesApi;
import app.prefs.Transform;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.di.ProxyController;
import app.core.res.R;
import app.lanrilix.listeners.LanriLixDialogClickListener;
import app.version.AndroidVersions;
import app.cache.forwarding.ConnectionController;
import app.cache.usage.CacheBackend;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;

import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class SimpleLanriLixActivity extends SimpleBaseActivity {
    
    /**
     * Bound in onCreate and rewritten by the update methods. They are null until onCreate has run.
     */
    public TextView percentageIncrease;
    public TextView mbBoosted;
    public TextView mbBoostedUnits;
    
    /**
     * Filled by injectLanriLixActivity in onCreate. Here it is passed to makeLanriLixValidator as
     * the controller whose active state decides whether bonding may turn on.
     */
    @Inject
    public ConnectionController pathManager;
    
    /**
     * Assigned in onCreate. getBaseTitle dereferences it, so calling that method before onCreate
     * would throw a NullPointerException.
     */
    private FeatureUIConfig.LanriLixFeatureUIConfig featureUIConfig;
    
    @Override
    public int getContentView() {
        return R.layout.simple_wifi_boost_activity;
    }
    
    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }
    
    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }
    
    /**
     * Every resume creates a new task, and this field holds the latest one.
     */
    private BoostStatsTask monthlyStatsTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so getFeatureUIConfig and getBaseTitle already have a
        // value if they are called during the base setup.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getLanriLixFeatureUI();
        super.onCreate(savedInstanceState);
        
        ((AppSubcomponent) (AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent())).injectLanriLixActivity(this);
        
        // The header views inherited from the base class are filled only after super.onCreate and
        // injection have run.
        firstIcon.setImageResource(R.drawable.secure_wifi_wifi);
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondSessionsBoostedShort.name()));
        percentageIncrease = (TextView) findViewById(R.id.simple_lanrilix_activity_performance_percentage);
        TextView inactiveState = (TextView) findViewById(R.id.txt_boosted_by_cellular);
        inactiveState.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondBoostedByCellular.name()));
        mbBoosted = (TextView) findViewById(R.id.simple_lanrilix_activity_mb);
        mbBoostedUnits = (TextView) findViewById(R.id.simple_lanrilix_bytes_mb);
    }
    
    /**
     * Builds a Transform from requested state to allowed state. For true with an inactive
     * controller, it shows a non-cancelable dialog and returns false. For true with an active
     * controller, it returns true. For false, it returns false with no dialog.
     */
    public static Transform<Boolean, Boolean> makeLanriLixValidator(final ConnectionController connectionController, final Activity activity, final ProxyController featureController) {
        Transform<Boolean, Boolean> validator = new Transform<Boolean, Boolean>() {
            @Override
            public Boolean func(Boolean isActive) {
                boolean toAllow = isActive;
                if (isActive && !connectionController.isActive()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The localized template gets two arguments: the version name for LOLLIPOP and
                    // the name for the running SDK level. Its placeholders must take two strings.
                    final String message = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondUnsupportedMessage.name()), AndroidVersions.getVersionName(Build.VERSION_CODES.LOLLIPOP), AndroidVersions.getVersionName(Build.VERSION.SDK_INT));
                    // The listener turns bonding back off through the feature controller.
                    builder.setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondUnsupportedTitle.name())).setCancelable(false).setMessage(message).setPositiveButton(android.R.string.ok, new LanriLixDialogClickListener(featureController)).show();
                    // Returning false refuses the activation, while the dialog explains why.
                    toAllow = false;
                }
                return toAllow;
            }
        };
        return validator;
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // returning from the overlay permission screen
        if (requestCode == 456) {
            // Settings.canDrawOverlays exists only from API 23. The version check short-circuits
            // before it, so older devices never show the overlays from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                uiHelper.showPrimaryOverlay();
                uiHelper.showSecondaryOverlay();
            }
        }
    }
    
    @Override
    public void onButtonStateChanged(final boolean isLoadBalancingActive) {
        // The validator may turn a requested on into off, so the applied state can differ from
        // isLoadBalancingActive.
        featureManager.setWifiBonding(isLoadBalancingActive, makeLanriLixValidator(pathManager, this, featureManager));
        // Runs after setWifiBonding, so the button shows what featureManager reports, not what the
        // user tapped.
        updateLanriLixEnabled();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Arguments map to the constructor by position: dataUsageDataSourceFactory is
        // usageStoreProvider, objectStoreManager is sessionManager, and
        // domainBlacklistDataSourceFactory is sessionProvider.
        monthlyStatsTask = new BoostStatsTask(this,
                LOGGER,
                moboSharedPrefs,
                dataUsageDataSourceFactory,
                objectStoreManager,
                domainBlacklistDataSourceFactory,
                cacheUsage);
        monthlyStatsTask.execute();
        
        // Fills the views from whatever UIHelper currently holds, so the last known figures show
        // until the task's onPostExecute refreshes them.
        updateLanriLixEnabled();
        updateBoostedSessionCount();
        updatePerformanceIncrease();
        updateMBBoosted();
        // The permission result comes back through onActivityResult, which shows the overlays once
        // permission is granted.
        uiHelper.requestOverlayPermission(this);
    }
    
    private void updateBoostedSessionCount() {
        firstIconTextLarge.setText(String.valueOf(UIHelper.totalWifiSessionsAcceleratedLastPeriod));
    }
    
    private void updateMBBoosted() {
        String[] mbUnits = getDataUnits();
        // The code needs the formatted text to hold a number and a unit separated by a space. For
        // example, "12.5 MB" splits into "12.5" and "MB". Text with no space would make strings[1]
        // throw.
        final String sessionMB = TextUtils2.formatCount(UIHelper.boostedBytesLastPeriod, true, mbUnits);
        final String[] strings = sessionMB.split(" ");
        final String bytes = strings[0];
        final String unit = strings[1];
        mbBoosted.setText(bytes);
        mbBoostedUnits.setText(unit);
    }
    
    private void updatePerformanceIncrease() {
        // The format rounds to one decimal and appends a literal percent sign. For example, 12.345
        // becomes "12.3%", or "12,3%" in a locale that uses a decimal comma.
        final String s = String.format(Locale.getDefault(), "%.1f%%", UIHelper.boostedPerformanceIncrease);
        percentageIncrease.setText(s);
    }
    
    private void updateLanriLixEnabled() {
        if (featureManager.isLoadBalancingActive()) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }
    
    /**
     * Non-static inner class, so onPostExecute can call the outer activity's update methods. The
     * two false flags go to the superclass as they are.
     */
    public class BoostStatsTask extends UIHelper.StatsLoadTask {
        
        public BoostStatsTask(final Context context, final Logger logger, final PreferencesApi preferenceStore, final DaoProvider usageStoreProvider, final SessionManager sessionManager, final SessionProvider sessionProvider, final CacheBackend cacheEngine) {
            super(context, logger, preferenceStore, usageStoreProvider, sessionManager, sessionProvider, false, false, cacheEngine);
        }
        
        @Override
        public void onPostExecute(final Object ret) {
            updateBoostedSessionCount();
            updatePerformanceIncrease();
            updateMBBoosted();
        }
    }
}
