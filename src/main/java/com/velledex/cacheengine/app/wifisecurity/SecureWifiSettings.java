package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;

import agent.license.ProductManager;
import agent.license.ProductManagerFactory;
import app.cache.CompressionProxyState;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyDiscoveryTarget;
import app.cache.manager.ProxyStateListener;
import app.cache.usage.AgentSettingsStore;
import app.di.AppContextHolder;
import app.license.License;
import app.logging.LoggerProvider;
import app.prefs.BroadcastEvent;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.wifisecurity.dialog.BpIntervalDialogDismissListener;
import app.wifisecurity.dialog.BpIntervalDialogListener;
import app.wifisecurity.dialog.ExitIfUnlicensedListener;
import app.wifisecurity.dialog.LicenseLoader;
import app.wifisecurity.dialog.LicenseTimeoutDialogRunnable;
import app.wifisecurity.dialog.MmcIntervalDialogDismissListener;
import app.wifisecurity.dialog.MmcIntervalDialogListener;
import app.wifisecurity.dialog.ResetOnDismissListener;
import app.wifisecurity.dialog.ThrottlingDialogDismissListener;
import app.wifisecurity.dialog.ThrottlingValueDialogListener;
import app.wifisecurity.dialog.WifiToggleChangedListener;

import f.g.q.client.ClientInfo;
import f.g.setup.listener.LicenseListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The secure Wi-Fi settings screen: the on/off toggle of the feature, the current network, the
 * do-not-warn list and, in developer mode, the service intervals. The product's licenses load
 * when the screen opens, from the local store first and from the server when none are stored.
 */
public class SecureWifiSettings extends AppCompatActivity {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(SecureWifiSettings.class.getSimpleName());

    /** How many times the Wi-Fi security screens have been resumed. */
    public static int resumeCount;

    @Inject public PreferencesApi preferences;
    @Inject public LicenseListener analytics;
    @Inject public NetworkStateController broadcaster;
    @Inject public CompressionProxyState connectionMonitor;
    @Inject public ProxyDiscoveryTarget networkStatus;
    @Inject public AgentSettingsStore protectionService;
    @Inject public ProductManagerFactory productManagerFactory;
    @Inject public ProxyStateListener portalHelper;
    @Inject public ClientInfo appConfig;

    /** The product manager of the secure Wi-Fi licences, made by the factory once injected. */
    public ProductManager licenseRepository;

    public LicenseListener tracker;
    public AgentSettingsStore toggleState;
    public ProductForClient productInfo;
    public License productLicense;
    public CompoundButton toggleButton;
    public Dialog captivePortalDialog;
    public final AtomicBoolean purchaseInProgress = new AtomicBoolean(false);
    public boolean dialogShowing;
    public boolean forceServerReload;
    public long lastActivityTransition;
    public String trackingLabel = "";
    public String purchaseSource = "settings";
    public Disposable licenseLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
        licenseRepository = productManagerFactory.createProductManager(SecurityMode.SECURE_WIFI, true);
        tracker = analytics;
        toggleState = protectionService;
        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("analytics_flow_tag") != null) {
            trackingLabel = intent.getStringExtra("analytics_flow_tag");
        }
        setContentView(R.layout.secure_wifi_settings);

        toggleButton = (CompoundButton) findViewById(R.id.secure_wifi_settings_toggle);
        toggleButton.setChecked(protectionService.isEnabled());
        toggleButton.setOnCheckedChangeListener(new WifiToggleChangedListener(this));
        ((TextView) findViewById(R.id.secure_wifi_settings_network)).setText(networkStatus.getNetworkName());
        findViewById(R.id.secure_wifi_settings_do_not_warn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SecureWifiSettings.this, DoNotWarnListActivity.class));
            }
        });
        if (preferences.isDeveloperMode()) {
            findViewById(R.id.secure_wifi_settings_developer).setVisibility(View.VISIBLE);
            findViewById(R.id.secure_wifi_settings_bp_interval).setOnClickListener(new BpIntervalSetting(this));
            findViewById(R.id.secure_wifi_settings_mmc_interval).setOnClickListener(new MmcIntervalSetting(this));
            findViewById(R.id.secure_wifi_settings_throttling).setOnClickListener(new ThrottlingSetting(this));
        }
        refreshLicenses();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCount++;
        lastActivityTransition = System.currentTimeMillis();
        analytics.onLicenseError(getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        if (licenseLoad != null) {
            licenseLoad.dispose();
        }
        super.onDestroy();
    }

    /** Loads the licenses again (see {@link LicenseLoader}); a failure offers a retry. */
    public void refreshLicenses() {
        if (licenseLoad != null) {
            licenseLoad.dispose();
        }
        licenseLoad = Observable.create(new LicenseLoader(this))
                .subscribeOn(Schedulers.io())
                .subscribe(licenses -> {
                    forceServerReload = false;
                    LOG.warn("licenses loaded: {}", licenses.size());
                    if (licenses.isEmpty()) {
                        runOnUiThread(this::showLicenseRefused);
                    }
                }, error -> {
                    LOG.error("Unable to load licenses", error);
                    runOnUiThread(new LicenseTimeoutDialogRunnable(this));
                });
    }

    /** No licence was granted: says so, and leaving the dialog leaves the screen (see ExitIfUnlicensedListener). */
    public void showLicenseRefused() {
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;
        new AlertDialog.Builder(this).setTitle(R.string.subscription_license_not_found_title)
                .setMessage(R.string.subscription_license_not_found_message)
                .setPositiveButton(android.R.string.ok, new ExitIfUnlicensedListener(this))
                .setOnDismissListener(new ResetOnDismissListener(this)).show();
    }

    /** The licenses of the products as stored on the device. */
    public List<License> loadLicensesFromDb() {
        List<ProductForClient> products = licenseRepository.getProductsFromDb();
        if (products != null && !products.isEmpty()) {
            productInfo = products.get(0);
        }
        return licenseRepository.getLicensesForProducts();
    }

    /** The licenses as the billing server reports them, or null when it can't be reached. */
    public static List<License> loadLicensesFromServer(SecureWifiSettings settings) {
        try {
            return settings.licenseRepository.fetchLicenses(null, true, null);
        } catch (Exception e) {
            LOG.error("Unable to load licenses from server", e);
            return null;
        }
    }

    /** Turns the protection of Wi-Fi networks on or off. */
    public void setProtectionEnabled(boolean enabled) {
        preferences.setBoolean(PrefKey.PROTECT_SECURE_WIFIS, enabled);
        protectionService.setEnabled(enabled);
    }

    /** Asks the service to evaluate the network again, and starts the captive-portal check service. */
    public void checkCaptivePortal(boolean userInitiated) {
        LOG.warn("checkCaptivePortal userInitiated={}", userInitiated);
        broadcaster.shouldHandle(BroadcastEvent.CONNECTION_CHANGE);
        CaptivePortalCheckTaskService.launchCaptivePortalCheck(this, portalHelper, appConfig, "SecureWifiSettings");
    }

    /** A purchase goes through the subscription screen, which runs the billing flow. */
    public void purchaseLicense(License license, AlertDialog dialog) {
        if (!purchaseInProgress.compareAndSet(false, true)) {
            return;
        }
        dialog.dismiss();
        Intent intent = SubscriptionsActivity.createIntent(this, "subscribe", true);
        startActivity(intent);
        purchaseInProgress.set(false);
    }

    /** A developer setting edited as a number in a dialog. */
    public abstract static class NumberSetting implements View.OnClickListener {
        public final SecureWifiSettings settings;
        public final PrefKey key;

        public NumberSetting(SecureWifiSettings settings, PrefKey key) {
            this.settings = settings;
            this.key = key;
        }

        public EditText newInput() {
            EditText input = new EditText(settings);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            return input;
        }
    }

    public static class BpIntervalSetting extends NumberSetting {
        public BpIntervalSetting(SecureWifiSettings settings) {
            super(settings, PrefKey.BP_QUERY_INTERVAL);
        }

        @Override
        public void onClick(View v) {
            EditText input = newInput();
            new AlertDialog.Builder(settings).setTitle(R.string.secure_wifi_settings_bp_interval).setView(input)
                    .setPositiveButton(R.string.secure_wifi_settings_save, new BpIntervalDialogListener(this, input))
                    .setNegativeButton(R.string.secure_wifi_settings_cancel, new BpIntervalDialogDismissListener(this))
                    .show();
        }
    }

    public static class MmcIntervalSetting extends NumberSetting {
        public MmcIntervalSetting(SecureWifiSettings settings) {
            super(settings, PrefKey.MMC_REQUEST_INTERVAL);
        }

        @Override
        public void onClick(View v) {
            EditText input = newInput();
            new AlertDialog.Builder(settings).setTitle(R.string.secure_wifi_settings_mmc_interval).setView(input)
                    .setPositiveButton(R.string.secure_wifi_settings_save, new MmcIntervalDialogListener(this, input))
                    .setNegativeButton(R.string.secure_wifi_settings_cancel, new MmcIntervalDialogDismissListener(this))
                    .show();
        }
    }

    public static class ThrottlingSetting extends NumberSetting {
        public ThrottlingSetting(SecureWifiSettings settings) {
            super(settings, PrefKey.THROTTLING_MAX_KBPS);
        }

        @Override
        public void onClick(View v) {
            EditText input = newInput();
            new AlertDialog.Builder(settings).setTitle(R.string.secure_wifi_settings_throttling).setView(input)
                    .setPositiveButton(R.string.secure_wifi_settings_save, new ThrottlingValueDialogListener(this, input))
                    .setNegativeButton(R.string.secure_wifi_settings_cancel, new ThrottlingDialogDismissListener(this))
                    .show();
        }
    }
}
