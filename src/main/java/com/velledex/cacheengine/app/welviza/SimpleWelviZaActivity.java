/*
 * Abstract home screen that wires the feature screens, menu, trial footer and billing state around
 * a HomePresenter. onCreate injects dependencies, builds the WelviZaScreen and the presenter,
 * hooks up the four feature buttons and the premium button, and sets up the toolbar. onResume
 * registers the presenter's listeners with featureRegistry, and onPause removes them, so each
 * visible period gets one paired set. Each resume also runs the trial check, the power-save and
 * cellular-block checks, the Safe DNS warning and, when allowed, license loading. License loading
 * runs on a new thread and posts its screen updates back with runOnUiThread. Subclasses supply the
 * activity class for each feature and also implement startCacheService and startSettingsActivity.
 */
package com.velledex.cacheengine.app.welviza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.widget.WelviZaButton;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ToggleEnabledUIConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

import app.license.License;
import app.alerts.AlertManager;
import app.alerts.NetworkUtils;
import app.billing.PlayBillingProvider;
import app.billing.fetch.LicenseManager;
import net.rallaro.channel.SocketManagerProvider;
import net.rallaro.channel.SocketProtectorHolder;
import app.cache.ConnectionDetailsManager;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.di.ReportDialogState;
import app.di.ProxyController;
import app.cache.manager.CommandListener;
import app.cache.manager.NetworkRedirectListener;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyDiscoveryTarget;
import app.cache.manager.ProxyStateListener;
import app.ui.tint.ThemeColors;
import app.welviza.WelviZaScreen;
import app.welviza.ConnectionTypeCallback;
import app.welviza.DataBlockedDialogRunner;
import app.welviza.EnabledToggleListener;
import app.welviza.HomePresenter;
import app.welviza.NetworkRedirectCallback;
import app.prefs.EventSink;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.SecurityMode;
import app.prefs.TrialManager;
import app.logging.LoggerProvider;
import app.dimens.DrawableIds;
import app.dimens.LayoutIds;
import app.dimens.StringResources;
import app.dimens.StyleRes;
import app.dimens.ViewIds;
import app.billing.model.BillingContext;
import app.billing.model.BillingState;
import f.g.q.client.ClientInfo;
import agent.license.ProductManager;
import agent.license.ProductManagerFactory;
import app.setup.auth.JsonUtils;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.SettingsReader;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Preference and state callbacks are passed straight to the presenter, and the activity passes
 * itself as the BillingContext when it asks the product manager for a product holder.
 */
public abstract class SimpleWelviZaActivity extends AppCompatActivity implements CommandListener, SharedPreferences.OnSharedPreferenceChangeListener, BillingContext {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SimpleWelviZaActivity.class.getSimpleName());
    /**
     * Passed to sendEmptyMessageDelayed, which counts in milliseconds, so the loading dialog
     * closes after 10 seconds even if license loading is still running.
     */
    private static final int LOADING_DIALOG_TIME_OUT = 10000;
    /**
     * The only message value DismissHandler acts on; any other value is ignored.
     */
    private static final int MSG_DISMISS_DIALOG = 0;
    @Inject
    public ClientInfo clientContext;
    @Inject
    public ConnectionDetailsManager connectionDetailsManager;
    public WelviZaScreen ui;
    @Inject
    public ProxyController featureManager;
    @Inject
    public ProblemReportBackend prHelper;
    @Inject
    public PreferencesApi moboSharedPrefs;
    @Inject
    public TrialManager trialUtils;
    @Inject
    public EventSink gpsLocation;
    @Inject
    public ProxyControlBase uiHelper;
    @Inject
    public SettingsReader telephonyManager;
    @Inject
    public ProxyDiscoveryTarget moboSharedPrefsListener;
    @Inject
    public NetworkStateController serviceManagerState;
    @Inject
    public ProxyStateListener platformRestrictions;
    public HomePresenter presenter;
    /**
     * Created in onCreate, registered with its own intentFilter in onResume and unregistered in
     * onPause.
     */
    private CacheStateReceiver receiver = null;
    /**
     * Each showLoadingDialog call replaces this reference, so hideLoadingDialog only closes the
     * most recent dialog.
     */
    private Dialog loadingDialog;
    /**
     * Written on the license thread in setupLicenses and read in the runnable that thread posts to
     * the UI thread.
     */
    private BillingState productHolder = null;
    /**
     * Created once per activity instance in setupLicenses; later calls reuse it and only reload
     * the holder when FORCE_UPDATE_LICENSE is set.
     */
    private ProductManager productManager = null;
    @Inject
    public ProductManagerFactory productManagerFactory;
    /**
     * Its socket manager is passed to checkCellBlocked on each cellular check.
     */
    public final SocketManagerProvider channelFactoryProvider = new SocketProtectorHolder();
    /**
     * Guard for the cellular check: getAndSet(true) claims it, and the result callback clears it
     * on both the normal and the throwing path.
     */
    private AtomicBoolean networkTesting = new AtomicBoolean(false);
    /**
     * Non-null only from an onResume that passed the trial check until the next onPause, which
     * unregisters it and clears it.
     */
    private NetworkRedirectListener networkRedirectListener = null;

    /**
     * Runs two independent checks on each resume: a power-save prompt on older API levels, then an
     * asynchronous test of whether cellular data is blocked.
     */
    private void checkDataAccess() {
        // VERSION_CODES.M is 23 and O is 26, so only API 23, 24 and 25 can show the battery
        // dialog, and only when power save is on and the app is not exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            if (pm.isPowerSaveMode() && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                // show dialog prompting for power saving exclusion
                UIHelper.createBatteryDialog(this);
            }
        }

        // only one cellular check runs at a time
        if (!networkTesting.getAndSet(true)) {
            final Context appContext = getApplicationContext();
            // The callback gets a plain Object that is cast to Boolean; a null result skips all
            // handling and only clears the guard flag.
            NetworkUtils.checkCellBlocked(appContext, new ResultCallback() {
                @Override
                public void callback(Object result) {
                    Boolean isBlocked = (Boolean) result;
                    if (isBlocked != null) {
                        try {
                            if (isBlocked) {
                                // The outcome is chosen in order: if optimization is active and
                                // Wi-Fi is not connected, the Data Saver dialog is shown;
                                // otherwise, if load balancing is active, a toast is shown;
                                // otherwise nothing happens.
                                if (featureManager.isOptimizationActive() &&
                                        !NetworkUtils.isWifiConnected(appContext)) {
                                    LOGGER.warn("cellular is blocked, prompt disable Data Saver");
                                    // Posting through runOnUiThread keeps the dialog on the main
                                    // thread, whatever thread the callback runs on.
                                    SimpleWelviZaActivity.this.runOnUiThread(new DataBlockedDialogRunner(SimpleWelviZaActivity.this));
                                } else if (featureManager.isLoadBalancingActive()) {
                                    LOGGER.warn("cellular is blocked, warn no bonding");
                                    AlertManager.showToast(appContext, getString(StringResources.cellular_blocked_unable_to_bond), Toast.LENGTH_LONG);
                                }
                            }
                        } catch (Throwable e) {
                            // The flag is cleared before rethrowing; otherwise every later check
                            // would be skipped for the life of this activity.
                            networkTesting.set(false);
                            throw e;
                        }
                    }
                    // Reached on the normal path, including a null result, so the next resume can
                    // run a new check.
                    networkTesting.set(false);
                }
            }, channelFactoryProvider.getSocketManager());
        }
    }

    /**
     * Static so DismissHandler can call it without an activity reference; it ignores null or
     * hidden dialogs and discards any exception thrown by dismiss.
     */
    private static void hideDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    private void hideLoadingDialog() {
        hideDialog(loadingDialog);
    }

    /**
     * Used for feature buttons whose config says they are not clickable: the click listener, the
     * next-item indicator and the foreground are all removed.
     */
    private void setWelviZaButtonNotClickable(WelviZaButton welviZaButton) {
        welviZaButton.setOnClickListener(null);
        welviZaButton.setNextItemVisible(false);
        welviZaButton.setForeground(null);
    }

    /**
     * Builds a non-cancelable dialog that shows the localized loading string, so the user can only
     * wait for setupLicenses or the timeout to close it.
     */
    private void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleRes.myDialog));
        builder.setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loading.name()));
        builder.setCancelable(false);

        loadingDialog = builder.create();
        loadingDialog.show();

        // Each dialog gets its own handler holding that dialog, so a late timeout message closes
        // only the dialog it was created for, and hideDialog skips it if it is already gone.
        new DismissHandler(loadingDialog).sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, LOADING_DIALOG_TIME_OUT);
    }


    /**
     * define in subclasses
     */
    public abstract Class<?> getSimpleLanriLixClass();

    /**
     * Each class getter here feeds one start method: the Data Saver, SafeWeb, SecureWifi and
     * LanriLix screens are launched with these classes.
     */
    public abstract Class<?> getSimpleDataSaverClass();

    public abstract Class<?> getSimpleSafeWebClass();

    public abstract Class<?> getSimpleSecureWifiClass();

    public abstract void startCacheService();

    /**
     * Runs on every resume, so the warning returns each time Safe DNS is enabled in preferences
     * while serviceManagerState reports trusted.
     */
    public void checkSafeDnsReady() {
        if (moboSharedPrefs.getBoolean(PrefKey.DNS_USE_SAFE_DNS) && serviceManagerState.isTrusted()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setTitle(getString(StringResources.block_safe_dns_error_title));
            String message = getString(StringResources.block_safe_dns_error_message);
            // Set before show, so the dialog builds its message view with it.
            dialog.setMessage(message);
            String okLabel = getString(android.R.string.ok);
            // The OK button's listener does nothing; pressing an AlertDialog button dismisses the
            // dialog.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.show();
        }

    }

    /**
     * Builds a full-width bar 5dp tall filled with the branding background colour; for example, a
     * density of 2.0 gives (int) 10.0 = 10 pixels, and fractional results are truncated.
     */
    public View getDivider(){
        View v = new View(this);
        float scale = getResources().getDisplayMetrics().density;
        int pFiveDp = (int) (scale * 5.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pFiveDp );
        v.setLayoutParams(params);
        // Color.parseColor throws IllegalArgumentException if the configured hex string cannot be
        // parsed.
        v.setBackgroundColor(Color.parseColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getHomeBackgroundColorHex()));
        return v;
    }

    /**
     * INVISIBLE keeps the buttons' layout space, and the hide flags are also stored in the global
     * config, where onCreate reads the isHide values; the LanriLix button is left as it is.
     */
    public void hideFeaturesUI() {
        LOGGER.warn("DISABLE: UI hidden");
        ui.secureWifiButton.setVisibility(View.INVISIBLE);
        ui.safeWebButton.setVisibility(View.INVISIBLE);
        ui.dataSaverButton.setVisibility(View.INVISIBLE);
        MoboConfigInstance.get().getGlobal().setHideDataSaver(true);
        MoboConfigInstance.get().getGlobal().setHideSafeWeb(true);
        MoboConfigInstance.get().getGlobal().setHideSecureWifi(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 111 is the one the start methods use when isFirstRun is true, so a feature
        // screen opened on first run closes this activity when it returns; codes 112 and 113 only
        // reach super.
        if (requestCode == 111) {
            finish();
        }
    }

    @Override
    public void onCommand(Context context, int channel, int opcode, String message) {
        // Only checks that onCreate has already set the presenter; an earlier command throws
        // NullPointerException.
        Objects.requireNonNull(presenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must happen before anything else, because the next line already reads the
        // injected clientContext.
        AppSubcomponent2 component = (AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent();
        component.injectWelviZaActivity(this);

        // The int returned by clientContext.getRetryCount() is used as the layout resource for the
        // whole screen.
        setContentView(clientContext.getRetryCount());

        receiver = new CacheStateReceiver(this);


        // The screen object must exist before the presenter, which receives it and later reaches
        // the activity through presenter.view.
        ui = new WelviZaScreen(this, moboSharedPrefs, trialUtils, uiHelper);
        ui.populateFeatureButtons(ui.featureUIConfig.getDisplayOrderList(), ui.globalConfig.isHideSecureWifi(), ui.globalConfig.isHideLanriLix(), ui.globalConfig.isHideDataSaver(), ui.globalConfig.isHideSafeWeb());


        // serviceManagerHolder is assigned here because onResume registers it and onPause
        // unregisters it.
        presenter = new HomePresenter(component, ui);
        presenter.serviceManagerHolder = new NetworkRedirectListener(presenter);
        GlobalConfig globalConfig = MoboConfigInstance.get(new HomePresenter.ConfigChangeCallback(presenter)).getGlobal();
        // With exactly one feature displayed, the presenter gets an empty display order and every
        // visibility flag set to false; otherwise it gets the configured order and flags derived
        // from the hide settings.
        if (globalConfig.getFeatureUI().getNumberFeaturesDisplayed() == 1) {
            presenter.postFeatureUpdate(new String[0], false, false, false, false);
        } else {
            presenter.postFeatureUpdate(globalConfig.getFeatureUI().getDisplayOrderList(), !globalConfig.isHideSecureWifi(), presenter.isDataSaverVisible(globalConfig), !globalConfig.isHideSafeWeb(), !globalConfig.isHideLanriLix());
        }
        // The on/off toggle appears only when a config exists and asks to be shown; its state and
        // label both come from the ENABLED preference, for example labelOn when ENABLED is true.
        ToggleEnabledUIConfig toggleEnabledUIConfig = presenter.getToggleEnabledUIConfig2();
        if (toggleEnabledUIConfig != null && toggleEnabledUIConfig.getShow()) {
            presenter.view.toggleLayout.setVisibility(View.VISIBLE);
            WelviZaScreen welviZaUi = presenter.view;
            PreferencesApi preferences = presenter.preferences;
            PrefKey prefKey = PrefKey.ENABLED;
            welviZaUi.setToggleState(preferences.getBoolean(prefKey), presenter.preferences.getBoolean(prefKey) ? toggleEnabledUIConfig.getLabelOn() : toggleEnabledUIConfig.getLabelOff(), new EnabledToggleListener(presenter, toggleEnabledUIConfig));
        } else {
            presenter.view.toggleLayout.setVisibility(View.GONE);
        }




        // Each of the four feature buttons follows the same pattern: if its config is clickable, a
        // tap on an inactive feature opens the premium dialog and a tap on an active one opens the
        // feature screen; if not, the button is made inert.
        if (ui.featureUIConfig.getSecureWifiFeatureUI().isClickable()) {
            ui.secureWifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomePresenter presenter = SimpleWelviZaActivity.this.presenter;
                    // SecureWifi has a third branch: with an active license it opens the subclass
                    // screen with request code 112, and without one it opens SecureWifiSettings
                    // through startActivity, with no result expected.
                    if (!presenter.isFeatureActive(FeatureType.SECUREWIFI)) {
                        presenter.showPremiumFeaturesDialog2();
                    } else if (presenter.preferences.getBoolean(PrefKey.LICENSE_ACTIVE))// Run SecureWifi activity
                    {
                        presenter.view.activity.startSecureWifiActivity(false);

                    } else {
                        WelviZaScreen welviZaUi = presenter.view;
                        Intent intent = new Intent(welviZaUi.activity, SecureWifiSettings.class);
                        welviZaUi.activity.startActivity(intent);

                    }
                }
            });
        } else {
            setWelviZaButtonNotClickable(ui.secureWifiButton);
        }

        if (ui.featureUIConfig.getSafeWebFeatureUI().isClickable()) {
            ui.safeWebButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomePresenter presenter = SimpleWelviZaActivity.this.presenter;
                    if (!presenter.isFeatureActive(FeatureType.SAFEWEB)) {
                        presenter.showPremiumFeaturesDialog2();
                    } else {
                        // Run SafeWeb activity
                        WelviZaScreen welviZaUi = presenter.view;
                        welviZaUi.activity.startSafeWebActivity(false);
                    }
                }
            });
        } else {
            setWelviZaButtonNotClickable(ui.safeWebButton);
        }

        if (ui.featureUIConfig.getDataDoublerFeatureUI().isClickable()) {
            ui.dataSaverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomePresenter presenter = SimpleWelviZaActivity.this.presenter;
                    if (!presenter.isFeatureActive(FeatureType.OPTIMIZE)) {
                        presenter.showPremiumFeaturesDialog2();
                    } else {
                        // Run Data Saver activity
                        WelviZaScreen welviZaUi = presenter.view;
                        welviZaUi.activity.startDataSaverActivity(false);
                    }
                }
            });
        } else {
            setWelviZaButtonNotClickable(ui.dataSaverButton);
        }

        if (ui.featureUIConfig.getLanriLixFeatureUI().isClickable()) {
            ui.lanriLixButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomePresenter presenter = SimpleWelviZaActivity.this.presenter;
                    if (!presenter.isFeatureActive(FeatureType.BONDING)) {
                        presenter.showPremiumFeaturesDialog2();
                    } else {
                        // Run LanriLix activity
                        WelviZaScreen welviZaUi = presenter.view;
                        welviZaUi.activity.startLanriLixActivity(false);
                    }
                }
            });
        } else {
            setWelviZaButtonNotClickable(ui.lanriLixButton);
        }

        // The premium button is only wired when premium is not active; request code 113 falls
        // through onActivityResult to super.
        if (!JsonUtils.isPremiumActive(moboSharedPrefs)) {
            ui.premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WelviZaScreen welviZaUi = presenter.view;
                    Intent intent = SubscriptionsActivity.createIntent(welviZaUi.getContext(), "subscribe", true);
                    welviZaUi.activity.startActivityForResult(intent, 113);
                }
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        ImageView ivLogo = (ImageView) findViewById(ViewIds.logo_image);
        // The value returned by getContrastTextColor is used directly as the logo's drawable
        // resource.
        int logoImage = WelviZaScreen.getContrastTextColor(clientContext);
        ivLogo.setImageResource(logoImage);

        toolbar.setOverflowIcon(getResources().getDrawable(DrawableIds.ic_action_more_vert));

        // The title is cleared so only the logo image shows; setSupportActionBar runs last, after
        // the toolbar is configured.
        toolbar.setTitle("");
        AppBarLayout appBar = (AppBarLayout) findViewById(ViewIds.appbar_layout);
        ThemeColors.applyAppBarBackground(appBar);
        setSupportActionBar(toolbar);
    }

    /**
     * Chooses the menu resource in priority order: the problem-report-only menu if configured,
     * else the help-only menu if configured and developer mode is off, else the full menu; for
     * example, help-only with developer mode on still gives the full menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int id;
        Objects.requireNonNull(presenter);
        if (MoboConfigInstance.get().getGlobal().getMenuConfig().isSendPROnly()) {
            id = LayoutIds.pr_only;
        } else {
            Objects.requireNonNull(presenter);
            if (MoboConfigInstance.get().getGlobal().getMenuConfig().isHelpOnly() && !moboSharedPrefs.isDeveloperMode()) {
                id = LayoutIds.help_only;
            } else {
                id = LayoutIds.activity_welviza;
            }
        }
        getMenuInflater().inflate(id, menu);
        // The menu is stored on the screen before updateDebugMenuItems, which runs again on each
        // resume.
        ui.menu = menu;
        presenter.updateDebugMenuItems();


        AppBarLayout appBar = (AppBarLayout) findViewById(ViewIds.appbar_layout);
        ThemeColors.applyAppBarBackground(appBar);

        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the showing flag here as well as in onPause and onStop, so the flag is false
        // whichever of these runs last.
        setShowingFalse();
        super.onDestroy();
    }

    /**
     * Returns true for every item, including unrecognised ids, so the selection is never passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HomePresenter presenter = this.presenter;
        Objects.requireNonNull(presenter);
        Intent intent;
        WelviZaScreen welviZaUi;
        if (item.getItemId() == ViewIds.action_settings) {
            welviZaUi = presenter.view;
            welviZaUi.activity.startSettingsActivity();

        } else if (item.getItemId() == ViewIds.action_help) {
            welviZaUi = presenter.view;
            intent = new Intent(welviZaUi.activity, HelpActivity.class);
            welviZaUi.activity.startActivity(intent);
        } else if (item.getItemId() == ViewIds.action_debug) {
            welviZaUi = presenter.view;
            intent = new Intent(welviZaUi.activity, DebugActivity.class);
            welviZaUi.activity.startActivity(intent);
        } else if (item.getItemId() == ViewIds.action_connection_monitor) {
            welviZaUi = presenter.view;
            intent = new Intent(welviZaUi.activity, ConnectionMonitorActivity.class);
            welviZaUi.activity.startActivity(intent);
        } else if (item.getItemId() == ViewIds.action_report_problem) {
            welviZaUi = presenter.view;
            welviZaUi.activity.startSupportRequestActivity();
        }

        return true;
    }

    /**
     * Mirrors onResume: the same two presenter listeners, plus the redirect listener only if the
     * trial check registered one.
     */
    @Override
    public void onPause() {
        HomePresenter presenter = this.presenter;
        // Removes the listeners that onResume adds. This keeps the registry from holding this
        // screen while it is in the background.
        presenter.featureRegistry.unregister(presenter.serviceManagerHolder);
        presenter.featureRegistry.unregister(presenter.stateListener);
        if (networkRedirectListener != null) {
            presenter.featureRegistry.unregister(networkRedirectListener);
            networkRedirectListener = null;
        }

        setShowingFalse();
        // Uses a safe unregister helper to balance the registerReceiver call in onResume.
        CacheUtilities.safeUnregisterReceiver(this, receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registration must come before the update calls below, so state changes during the
        // refresh reach the presenter.
        super.onResume();
        HomePresenter presenter = this.presenter;
        presenter.featureRegistry.register(presenter.serviceManagerHolder);
        presenter.featureRegistry.register(presenter.stateListener);

        presenter.updateFeatureDescriptions();
        presenter.updateDebugMenuItems();
        presenter.updateFeatureStates();
        // Refreshes feature descriptions with a task built from the presenter's own dependencies
        // and started with execute().
        new HomePresenter.DescriptionUpdateTask(presenter.view.getContext(), HomePresenter.log, presenter.preferences, presenter.dataManager, presenter.serviceState, presenter.notifier, presenter, presenter.configProvider).execute();

        // skip the feature setup when the current trial phase has ended
        trialCheck:
        {
            // isTrialEnabled is tested twice, so inside the block only isTrialExpired decides
            // whether to skip; when no trial is enabled, the code goes straight to
            // updateStatusFooter.
            if (presenter.connectionStatus.isTrialEnabled()) {
                TrialPhaseConfig phase = presenter.connectionStatus.getCurrentPhase();
                if (presenter.connectionStatus.isTrialEnabled() && presenter.connectionStatus.isTrialExpired()) {
                    break trialCheck;
                }
                // The phase footer is set only when a current phase exists, and before
                // updateStatusFooter runs.
                if (phase != null) {
                    WelviZaScreen welviZaUi = presenter.view;
                    welviZaUi.setFooterText(phase.getFooterText());
                }
            }
            presenter.updateStatusFooter(null, null);
            presenter.checkSetupWizardProblemReport();
            presenter.launchFirstFeature();
            // The current connection type is handed to the callback at once (ConnectionDetailsManager
            // keeps it in getConnectionType()), so the footer shows it on every resume.
            new ConnectionTypeCallback(presenter).callback(presenter.connectionDetails.getConnectionType());
            // A new listener is made on each resume, because onPause unregisters and drops the
            // previous one.
            networkRedirectListener = new NetworkRedirectListener(new NetworkRedirectCallback(presenter));
            presenter.featureRegistry.register(networkRedirectListener);
        }
        // Everything from here runs whether or not the trial block was skipped.
        ReportDialogState.INSTANCE.checkPending(this, moboSharedPrefs);
        registerReceiver(receiver, receiver.intentFilter);
        checkDataAccess();
        checkSafeDnsReady();
        // Licenses load only when billing is supported and the setup wizard is complete, so they
        // are never loaded during first setup.
        if (JsonUtils.isBillingSupported() && MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(moboSharedPrefs)) {
            setupLicenses();
        }

        // The runtime class's simple name is the key, so each subclass has its own flag;
        // setShowingFalse clears it with the same key.
        serviceManagerState.setServerRegion(getClass().getSimpleName(), true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences
                                                  sharedPreferences, String key) {
        // Forwards to the presenter, which onCreate must already have set.
        presenter.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    public void onStateChanged(Context context, int state) {
        presenter.onStateChanged(context, state);
    }


    @Override
    public void onStop() {
        setShowingFalse();
        if (productManager != null) {
            // Only the providers are shut down; the manager is kept, so a later setupLicenses on
            // this instance reuses it and does not call the providers' onStart again.
            productManager.shutdownProviders();
        }
        super.onStop();
    }


    /**
     * The new instance built from the same intent runs onCreate and onResume again with fresh
     * fields, including a null productManager.
     */
    public void reloadUI() {
        finish();
        startActivity(getIntent());
    }

    public void setShowingFalse() {
        serviceManagerState.setServerRegion(getClass().getSimpleName(), false);
    }

    /**
     * Shows the loading dialog only when connected and otherwise closes any earlier one, then does
     * the billing work on a new thread that posts every screen change back with runOnUiThread.
     */
    public void setupLicenses() {
        if (connectionDetailsManager.isConnected()) {
            showLoadingDialog();
        } else {
            hideLoadingDialog();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOGGER.warn("Billing: SimpleWelviZaActivity: async license loading");
                    //create product manager instance
                    if (productManager == null) {
                        ((PlayBillingProvider) productManagerFactory).setActivity(ui.activity);
                        productManager = productManagerFactory.createProductManager(SecurityMode.SECURE_WIFI, true);
                        productHolder = productManager.getProductHolder(false, SimpleWelviZaActivity.this);
                        // starts what the providers run beside the screen (Play: the purchase-sync retry service)
                        for (LicenseManager provider : productManager.billingProviders.values()) provider.onStart();
                        LOGGER.warn("Billing license loading complete: {}", productHolder.licenseCount());
                        //prevents multiple check on not subscribed on rotate or other state changes resulting in creation of many instances of product manager
                    } else if (moboSharedPrefs.getBoolean(PrefKey.FORCE_UPDATE_LICENSE)) {
                        productHolder = productManager.getProductHolder(false, SimpleWelviZaActivity.this);
                        moboSharedPrefs.setBoolean(PrefKey.FORCE_UPDATE_LICENSE, false);
                        LOGGER.warn("Billing license loading complete: {}", productHolder.licenseCount());
                    }

                    // With no holder, no screen update is posted, but the loading dialog is still
                    // hidden below.
                    if (productHolder != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WelviZaScreen welviZaUi = SimpleWelviZaActivity.this.ui;
                                List<License> licenses = productHolder.licenses;
                                boolean fromCache = productHolder.fromCache;
                                boolean isPremiumVisible = welviZaUi.premiumLayout.getVisibility() == View.VISIBLE;
                                // Takes the latest expirationDate over the non-null licenses,
                                // starting from -1; for example, 1000 and 5000 give 5000, and an
                                // empty list leaves -1.
                                long expiryTimeMillis = -1;
                                welviZaUi.expiryTimeMillis = -1;
                                for (License l : licenses) {
                                    if (l != null) {
                                        if (l.expirationDate >= expiryTimeMillis) {
                                            expiryTimeMillis = l.expirationDate;
                                        }
                                    }
                                }
                                welviZaUi.expiryTimeMillis = expiryTimeMillis;

                                welviZaUi.updateResubscribeLabel();

                                WelviZaScreen.LOG.warn("billing: LicenseLoadingComplete {} expired: {}, Cancelled licenses empty: {}, premium visibility: {}, licenseExpirationMillis: {}",
                                        licenses.size(), fromCache, welviZaUi.settings.getStringSet(PrefKey.CANCELLED_LICENSES).isEmpty(), isPremiumVisible, welviZaUi.expiryTimeMillis);



                                // reloadUI finishes this instance; the new instance has its own
                                // null productManager, so its onResume builds a fresh one.
                                if ((!welviZaUi.settings.getStringSet(PrefKey.CANCELLED_LICENSES).isEmpty() || fromCache) && !isPremiumVisible) {
                                    // reload so the premium view is shown when cancelled or cached licenses
                                    // exist and no premium features are visible
                                    welviZaUi.activity.reloadUI();
                                }

                            }
                        });
                    }
                } catch (Throwable e) {
                    // Catching Throwable keeps the thread from ending on an exception, so the hide
                    // step after it still runs.
                    LOGGER.error("Error writing stats", e);
                }
                // Runs on every path through the try, so the dialog closes as soon as loading ends
                // instead of waiting for the timeout.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * isFirstRun chooses request code 111, which makes onActivityResult finish this screen, or
     * 112, which does not; the other three start methods use the same codes.
     */
    public void startDataSaverActivity(boolean isFirstRun) {
        Intent intent = new Intent(this, getSimpleDataSaverClass());
        startActivityForResult(intent, isFirstRun ? 111 : 112);
    }

    public void startEndOfTrialActivity()
    {
        int icon = DrawableIds.ic_launcher;
        // The trial config's end text and the launcher icon are passed as the "text" and "icon"
        // extras, then this activity is finished, so Back does not return to it.
        String title = presenter.connectionStatus.getTrialConfig().getEndDisplayText();
        Intent intent = new Intent(this, SimpleIconTextActivity.class);
        intent.putExtra("icon", icon);
        intent.putExtra("text", title);
        startActivity(intent);
        finish(); // close the current WelviZaActivity
    }

    public void startSafeWebActivity(boolean isFirstRun) {
        Intent intent = new Intent(this, getSimpleSafeWebClass());
        startActivityForResult(intent, isFirstRun ? 111 : 112);
    }

    public void startSecureWifiActivity(boolean isFirstRun) {
        Intent intent = new Intent(this, getSimpleSecureWifiClass());
        startActivityForResult(intent, isFirstRun ? 111 : 112);
    }

    public void startSupportRequestActivity() {
        // The class to open comes from clientContext.getProviderClass(), and the intent is built
        // with the application context.
        startActivity(new Intent(getApplicationContext(), clientContext.getProviderClass()));
    }

    public void startLanriLixActivity(boolean isFirstRun){
        Intent intent = new Intent(this, getSimpleLanriLixClass());
        startActivityForResult(intent, isFirstRun ? 111 : 112);
    }

    public void unableToValidateService(String fileName, String errorMessage) {
        // Only logs a fixed message; the file name and error message are not included.
        LOGGER.error("unableToValidateService");
    }

    /**
     * A static nested class that holds only the dialog, not the activity; a Handler built with no
     * arguments uses the Looper of the thread that creates it.
     */
    public static class DismissHandler extends Handler {
        public final Dialog dialog;

        public DismissHandler(Dialog dialog1) {
            dialog = dialog1;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_DISMISS_DIALOG closes the dialog; any other message value does nothing.
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    hideDialog(dialog);
            }
        }
    }



    /**
     * Called by the settings menu item through presenter.view.activity.
     */
    public abstract void startSettingsActivity();

}
