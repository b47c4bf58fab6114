/*
 * Shows a dialog that warns the device has joined an unsecured Wi-Fi network. The dialog offers
 * either a subscribe action or an add-security action, a decline button, and, when background
 * location permission is granted, a don't-warn-me checkbox. onCreate injects dependencies and
 * reads the SSID and license lists from the launch intent, or from the stored token and current
 * connection when there are no extras. It then builds and shows the dialog and prepares a
 * connectivity receiver. onResume registers that receiver and onPause unregisters it. Each
 * connectivity change calls onConnectionChanged, which closes the task once the connection reports
 * secure, except on a test launch.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigInstance;

import app.util.FormatHelper;
import app.util.StringUtils;
import app.core.main.screens.wifisecurity.AddSecurityClickListener;
import app.core.main.screens.wifisecurity.DeclineClickListener;
import app.core.main.screens.wifisecurity.DontWarnCheckedListener;
import app.core.main.screens.wifisecurity.SubscribeClickListener;
import app.core.main.screens.wifisecurity.WarningLinkSpan;

import app.prefs.ConnectionTypeInfo;
import app.prefs.FeatureType;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.license.License;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.AgentSettingsStore;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.di.WifiUtils;
import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.dimens.StyleRes;
import app.dimens.ViewIds;
import app.setup.auth.JsonUtils;
import f.g.setup.listener.LicenseListener;
import f.g.q.client.ClientInfo;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

public class UnsecuredWifiNetworkActivity extends AppCompatActivity {
  /**
   * Set in onCreate from the background location permission check. It gates the don't-warn
   * checkbox, the security check in onConnectionChanged and the status query in ignoreAndFinish.
   */
  public boolean isFeatureEnabled;

  @Inject
  public ConnectionDetailsManager securityController;
  @Inject
  public ProxyControlBase textFormatter;
  @Inject
  public AgentSettingsStore wifiService;
  @Inject
  public ClientInfo dialogHelper;
  @Inject
  public PreferencesApi settings;
  @Inject
  public CompressionProxyState connectionMonitor;
  @Inject
  public LicenseListener analytics;

  /**
   * Created only at the end of onCreate, so onResume and onPause check it for null before
   * registering or unregistering it.
   */
  public BroadcastReceiver connectivityReceiver;
  public IntentFilter connectivityFilter;
  /**
   * Set only when the activity starts without extras; otherwise it stays null and is passed as
   * null to wifiService.getIntValue.
   */
  public String bssid;

  public final static Logger logger =
          LoggerProvider.INSTANCE.loggerFactory.getLogger(UnsecuredWifiNetworkActivity.class.getSimpleName());
  /**
   * Filled from intent extras in onCreate; startActivityWithExtras forwards these three only when
   * all of them are non-null.
   */
  public ArrayList<License> products = null;
  public ArrayList<License> licenses = null;
  public String ssid = null;

  private static final String INTENT_EXTRA_ANALYTICS_FLOW = "analytics_flow_tag";
  /**
   * When true, onConnectionChanged never closes the task on a secure connection, so a test launch
   * stays on screen.
   */
  public boolean isTestMode = false;

  public Class<?> getDialogClass() {
    return dialogHelper.getEventClass();
  }

  /**
   * Forwards the product list, license list and SSID only when all three are set, and always tags
   * the analytics flow as "unsecured_dialog". The product list is wrapped in a new ArrayList
   * before it is put into the intent.
   */
  public static void startActivityWithExtras(UnsecuredWifiNetworkActivity context,
                                             Intent intent) {
    if (context.products != null && context.licenses != null && context.ssid != null) {
      intent.putExtra("mobo_products", new ArrayList<>(context.products));
      intent.putExtra("mobo_licenses", context.licenses);
      intent.putExtra("ssid", context.ssid);
    }
    intent.putExtra(INTENT_EXTRA_ANALYTICS_FLOW, "unsecured_dialog");

    context.startActivity(intent);
  }

  /**
   * Always notifies securityController with false first. Then, only with the feature enabled, it
   * reads the current connection and closes the whole task if that connection is secure and this
   * is not a test launch. It runs from onResume and from every connectivity broadcast.
   */
  public final void onConnectionChanged() {
    securityController.onConnectionChange(false);

    if (isFeatureEnabled) {
      ConnectionTypeInfo connectionInfo = connectionMonitor.getCurrentConnectionInfo();
      logger.warn("onConnectionChanged: connectionType={} isSecured={}", connectionInfo.connectionType,
              connectionInfo.isSecure());

      if (!isTestMode && connectionInfo.isSecure()) {
        logger.warn("onConnectionChanged: connectionType={}, isSecured={}", connectionInfo.connectionType,
                connectionInfo.isSecure());
        finishAndRemoveTask();
      }
    }
  }

  /**
   * Returns the stored integer for the current ssid and bssid, with def as the fallback. Without
   * an ssid it returns 0 and never calls wifiService; for example, ssid null with def 1 gives 0.
   */
  public static int queryWifiStatus(UnsecuredWifiNetworkActivity context, int def) {
    int result;
    if (context.ssid != null) {
      result = context.wifiService.getIntValue(context.ssid, context.bssid, def);
    } else {
      result = 0;
    }
    return result;
  }

  /**
   * Records the Ignore event, queries the Wi-Fi status with default 1 when the feature is enabled,
   * and then closes the task. Both the dialog's cancel listener and onUserLeaveHint end up here.
   */
  public final void ignoreAndFinish() {
    analytics.onLicenseUpdated(
            "UnsecuredWifiNetworkActivity", "02 \u2013 Unsecured WiFi prompt \u2013 Ignore", null, -1L);
    if (isFeatureEnabled) {
      queryWifiStatus(this, 1);
    }
    finishAndRemoveTask();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The injection that follows must run before this method reads wifiService, connectionMonitor,
    // dialogHelper, textFormatter and settings.
    super.onCreate(savedInstanceState);
    ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent())
            .injectUnsecuredWifiActivity(this);

    isFeatureEnabled = WifiUtils.hasBackgroundLocationPermission(this);
    setContentView(LayoutRes.unsecured_wifi_network_activity);

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // An "ssid" extra equal to "TEST" marks a test launch; the other extras are not read then
      if (("TEST".equals(extras.getString("ssid")))) {
        isTestMode = true;
      } else {
        products = (ArrayList<License>) extras.getSerializable("mobo_products");
        licenses = (ArrayList<License>) extras.getSerializable("mobo_licenses");
        ssid = extras.getString("ssid");
      }
    } else {
      // Without extras, the SSID comes from wifiService's stored token and the BSSID from the
      // current connection's subType.
      ssid = wifiService.getToken();

      bssid = connectionMonitor.getCurrentConnectionInfo().subType;
    }

    logger.warn("Showing addSecurityDialog SSID: {}", ssid);

    LayoutInflater inflater = LayoutInflater.from(this);
    View titleView = inflater.inflate(LayoutRes.add_security_dialog_title, null);
    ImageView imgView =
            titleView.findViewById(ViewIds.add_security_dialog_title_icon);
    // The title icon resource id is whatever dialogHelper.getPollInterval() returns.
    imgView.setImageResource(dialogHelper.getPollInterval());
    View contentView = inflater.inflate(LayoutRes.add_security_dialog, null);

    TextView descrTextView =
            contentView.findViewById(ViewIds.add_security_dialog_description);
    descrTextView.setText(textFormatter
            .resolveValue(LocalizedTextConfig.get(CustomizableStrings.joinedUnsecuredNetwork.name())));
    TextView warningsTextView = contentView.findViewById(ViewIds.add_security_dialog_warnings_for_unsecured);
    Button addButton =
            contentView.findViewById(ViewIds.add_security_dialog_add_button);
    TextView noThanksButton =
            contentView.findViewById(ViewIds.add_security_dialog_decline_button);
    TextView doNotWarnLabel = contentView.findViewById(ViewIds.do_not_warn_label);

    CheckBox dontWarnMeCheckbox =
            contentView.findViewById(ViewIds.add_security_dialog_checkbox);
    LinearLayout checkBoxParent = contentView.findViewById(ViewIds.add_security_dialog_checkbox_parent);

    FormatHelper.applyConfigText(CustomizableStrings.proceedWithout, noThanksButton);
    FormatHelper.applyConfigText(CustomizableStrings.dontWarnMe, doNotWarnLabel);

    // Without the permission the whole checkbox row is hidden, so no listener is attached to it.
    if (isFeatureEnabled) {
      dontWarnMeCheckbox
              .setOnCheckedChangeListener(new DontWarnCheckedListener(this));
    } else {
      checkBoxParent.setVisibility(View.GONE);
    }

    GlobalConfig config = MoboConfigInstance.get().getGlobal();
    BillingConfig billingConfig = config.getBillingConfig();
    BrandingConfig brandingConfig = config.getBrandingConfig();

    // Subscribe path, taken when billing is configured and no active SECUREWIFI license is found.
    // The button text falls back to the localized addSecurity string when the billing config gives
    // none, and the warnings text is hidden.
    if (billingConfig != null && !JsonUtils.hasActiveLicense(settings, FeatureType.SECUREWIFI)) {
      if (!StringUtils.isNullOrEmpty(billingConfig.getSubscribeButtonText())) {
        addButton.setText(billingConfig.getSubscribeButtonText());
      } else {
        addButton.setText(LocalizedTextConfig.get(CustomizableStrings.addSecurity.name()));
      }

      // Billing color overrides take precedence over branding colors; if neither is set, the
      // button keeps its layout colors.
      if (!StringUtils.isNullOrEmpty(billingConfig.getSubscribeButtonColorHexOverride())) {
        addButton.setBackgroundColor(Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride()));
        addButton.setTextColor(Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride()));
      } else if (!StringUtils.isNullOrEmpty(brandingConfig.getButtonEnabledTextColorHex())) {
        addButton.setBackgroundColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
        addButton.setTextColor(Color.parseColor(brandingConfig.getButtonEnabledTextColorHex()));
      }

      addButton.setOnClickListener(new SubscribeClickListener(this));

      warningsTextView.setVisibility(View.GONE);
    } else {
      // Taken with no billing config or with an active license: the button adds security directly
      // and the warning text gets a clickable link.
      addButton.setText(LocalizedTextConfig.get(CustomizableStrings.addSecurity.name()));
      addButton.setBackgroundColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
      addButton.setOnClickListener(new AddSecurityClickListener(this, dontWarnMeCheckbox));
      SpannableString spannableString  = new SpannableString(getResources().getString(StringResources.warning_unsecured_network));
      ClickableSpan clickableSpan = new WarningLinkSpan(this);
      // Fixed offsets 78 to 93, clamped to the length of the localized warning string.
      int spanEnd = Math.min(93, spannableString.length());
      // For a 120-character string the link covers offsets 78 to 93, and for 85 characters it
      // covers 78 to 85. For 60 characters both ends are 60, giving an empty span.
      spannableString.setSpan(clickableSpan, Math.min(78, spanEnd), spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      warningsTextView.setVisibility(View.VISIBLE);
      warningsTextView.setText(spannableString);
      // LinkMovementMethod lets the ClickableSpan receive taps; without it the link text would not
      // respond.
      warningsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    noThanksButton.setOnClickListener(new DeclineClickListener(this, dontWarnMeCheckbox));

    AlertDialog.Builder dialogBuilder =
            new AlertDialog.Builder(new ContextThemeWrapper(this, StyleRes.myDialog));
    // The dialog is cancelable, so a cancel such as the back key runs ignoreAndFinish, the same
    // path as the Ignore action.
    dialogBuilder.setCustomTitle(titleView).setView(contentView).setCancelable(true).setOnCancelListener(dialog -> {
      ignoreAndFinish();
    });

    dialogBuilder.show();

    // Handles only CONNECTIVITY_ACTION broadcasts and is registered in onResume, not here.
    connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
          onConnectionChanged();
        }
      }
    };
    connectivityFilter = new IntentFilter();
    connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Stores the new intent so later getIntent calls see it; onCreate does not run again, so the
    // dialog keeps what it was built from.
    setIntent(intent);
  }

  @Override
  public void onPause() {
    super.onPause();

    if (connectivityReceiver != null) {
      // Pairs with the registration in onResume, so the receiver is only active while the activity
      // is in the foreground.
      CacheUtilities.safeUnregisterReceiver(this, connectivityReceiver);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reports the simple class name to the analytics listener each time the activity resumes.
    analytics.onLicenseError(UnsecuredWifiNetworkActivity.this.getClass().getSimpleName());

    if (connectivityReceiver != null) {
      registerReceiver(connectivityReceiver, connectivityFilter);
    }

    // Checks the connection on every resume as well as on each broadcast.
    onConnectionChanged();

  }

  @Override
  public void onUserLeaveHint() {
    // Leaving the activity by user action counts as Ignore and closes the task.
    ignoreAndFinish();
  }
}
