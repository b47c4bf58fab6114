/*
 * Main screen activity for the VPN variant. Each resume can show a one-time splash, then
 * onResumeAux routes the launch through these steps in order: deeplinks, the install referrer, the
 * client-disable and supported-version checks, the setup wizard, the activation email, permission
 * prompts, starting the service, VPN consent, and the trial survey or feedback. Steps that need a
 * registration id (AOID) call waitForRegistration while the stored id still equals defaultAOID.
 * That method records a pending reason, and onSharedPreferenceChanged finishes the step when the
 * id changes. Instance flags such as showVpnDialog, promptedFeedback and showingSurvey stop
 * prompts from repeating across resumes. The local showedMmcClientDisable becomes true only when
 * the wizard has been started, and from then on it skips the later UI steps.
 */
package com.velledex.cacheengine.vpn;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.MainMoboActivity;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.VpnSimpleWelviZaActivity.RegistrationReason;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

import app.alerts.ServiceStarter;
import app.prefs.PrefKey;
import app.prefs.TrialManager;
import app.prefs.FeatureType;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.prefs.ResultCallback;
import app.deeplink.DeeplinkHandler;
import app.di.component.ActivationEmailDialog;
import app.di.component.VpnPermissions;
import app.di.AppContextHolder;
import app.setup.auth.ActivationManager;
import app.setup.auth.JsonUtils;
import app.home2.HomePresenter;
import app.home2.HomeView;
import app.di.component.DialogShowListener;
import app.dimens.DrawableIds;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import f.g.q.cache.CacheStore;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnMainMoboActivity extends MainMoboActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {

  /**
   * Request codes that onActivityResult and onRequestPermissionsResult use to tell the VPN
   * consent, notification permission and survey results apart, so the three values must stay
   * distinct.
   */
  private static final int REQUEST_CODE_VPN = 118;
  private static final int REQUEST_POST_NOTIFICATION_ID = 119;
  private static final int REQUEST_CODE_SURVEY = 117;
  /**
   * onNewIntent sets this intent extra to true and onResumeAux resets it to false at its end, so
   * checkAuthProvidersReady runs only on resumes that did not arrive through onNewIntent.
   */
  private static final String KEY_IS_NEW_INTENT = "isNewIntent";
  private static final long SPLASH_DURATION_MILLIS = 3000L;
  /**
   * Cleared when the user cancels VPN consent and set true again in onPause, so a refusal
   * suppresses the consent check only until the next pause, unless the intent carries
   * force_check_vpn.
   */
  private boolean showVpnDialog = true;
  /**
   * promptedLocationPermission lets this branch call handlePermissions once per activity instance,
   * and shouldShowLocationPermission closes the branch for good when
   * CacheUtilities.checkLanriLixScanPermission returns false.
   */
  private boolean shouldShowLocationPermission = true;
  private boolean promptedLocationPermission = false;
  private ProgressDialog progressDialog;
  /**
   * Stored AOID value that means no registration id has been received yet; waitForRegistration and
   * onSharedPreferenceChanged both compare against it.
   */
  private long defaultAOID = -1;
  /**
   * showingSurvey stops a second survey launch, promptedFeedback limits the reminder dialog to
   * once per instance, and showSurveyFeedback is set after the user accepts that dialog.
   */
  public boolean showingSurvey = false;
  public boolean promptedFeedback = false;
  public boolean showSurveyFeedback = false;
  /**
   * Set when the unsupported-version branch runs and cleared in onStop, so later resumes in the
   * same visible session take the normal path even while IS_SUPPORTED_VERSION is still false.
   */
  private boolean supportedVersionDialogShown = false;

  private Dialog usagePermissionPrompt;
  private InstallReferrerClient referrerClient;
  /**
   * The reason and flag are set together by waitForRegistration and reset together in
   * onSharedPreferenceChanged once an AOID arrives.
   */
  private RegistrationReason pendingRegistrationReason = RegistrationReason.NOT_WAITING;
  private boolean waitingForRegistration = false;
  private ActivationEmailDialog emailHelper;
  private boolean showSurveyFromNotification;

  /**
   * Runs on every resume until the referrer is marked consumed. The connection is asynchronous, so
   * the referrer is read later, inside the listener callback.
   */
  private void checkInstallReferrer() {

    if (moboSharedPrefs.getBoolean(PrefKey.HAS_CONSUMED_INSTALL_REFERRER)) {
      return;
    }

    if (this == null) {
      throw new IllegalArgumentException("Please provide a valid Context.");
    }

    // Kept in a field because the anonymous listener reads referrerClient to fetch the referrer
    // after the connection succeeds.
    this.referrerClient = InstallReferrerClient.newBuilder(this).build();

    try {

      referrerClient.startConnection(new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
          // Only response code 0 reads the referrer. Codes 1 and 2 are only logged and
          // HAS_CONSUMED_INSTALL_REFERRER is not written, so the next resume connects again.
          switch (responseCode) {
            case 0:
              // Connection established.
              getInstallReferrer(referrerClient);

              break;
            case 1:
              LOGGER.error("Referrer: checkInstallReferrer.onInstallReferrerSetupFinished() SERVICE_UNAVAILABLE");
              break;
            case 2:
              LOGGER.error("Referrer: checkInstallReferrer.onInstallReferrerSetupFinished() FEATURE_NOT_SUPPORTED");
          }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
      });

    } catch (final Exception e) {
      LOGGER.error("checkInstallReferrer() referrerClient.startConnection exception", e);
    }
  }

  private void checkVpn() {
    if (VpnPermissions.requestVpnPermission(this, moboSharedPrefs, true, REQUEST_CODE_VPN)) {
      startVpn();
    }
  }

  /**
   * hasConsumedInstallReferrer starts true, so an empty referrer still counts as consumed. Only an
   * exception from removeKey or setAutoReconnect turns it false, so the next resume retries. A
   * WrappedException while obtaining the store is swallowed and leaves the flag true.
   */
  private void getInstallReferrer(InstallReferrerClient referrerClient) {
    try {
      boolean hasConsumedInstallReferrer = true;
      final String cachedData = referrerClient.getInstallReferrer().getInstallReferrer();

      LOGGER.warn("Referrer: getInstallReferrer() referrerUrl={}", cachedData);
      if (!StringUtils.isEmpty(cachedData)) {

        try {

          CacheStore
              cacheStore = f.e.a.d.d.o.r.b.O(casClientState);

          try {
            // The raw referrer string is passed to the cache store, and auto-reconnect is then
            // turned off on the auth manager.
            cacheStore.removeKey(cachedData);
            authManager.setAutoReconnect(false);
            LOGGER.warn("Referrer: getInstallReferrer() refreshing auth providers");

          } catch (final Exception err) {
            LOGGER.error("Referrer: getInstallReferrer() Error handling referrerUrl string={} error={}", cachedData, err);
            hasConsumedInstallReferrer = false;
          }
        } catch (WrappedException ignored) {
        }
      }

      moboSharedPrefs.setBoolean(PrefKey.HAS_CONSUMED_INSTALL_REFERRER, hasConsumedInstallReferrer);
      // Tears the client down: the service is unbound only if a connection exists, and the
      // connection is cleared so it is never unbound twice.
      referrerClient.endConnection();

    } catch (final Exception err) {
      LOGGER.error("Referrer: getInstallReferrer() error", err);
    }
  }

  /**
   * A link with no query opens the support request form; a link with a query is handed whole, as a
   * string, to problemReportHelper.sendReport.
   */
  private void handleSendPr(Uri data) {
    if (StringUtils.isEmpty(data.getQuery())) {
      Intent i = new Intent(this, SendSupportRequestActivity.class);
      startActivity(i);
    } else {
      problemReportHelper.sendReport(this, data.toString(), objectStoreManager, moboSharedPrefs, problemReporterSubmitter);
    }
  }

  /**
   * The title and body come from the reminder's notification and the button labels from localized
   * config; the yes button leads into onFeedbackNeeded and the no button just cancels.
   */
  private void launchFeedbackDialog(ReminderConfig reminder) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    // set title
    alertDialogBuilder
        .setTitle(reminder.getNotification().getTitle());

    // set dialog message
    alertDialogBuilder
        .setMessage(reminder.getNotification().getBody())
        .setPositiveButton(LocalizedTextConfig
                .get(LocalizedTextConfig.CustomizableStrings.feedbackDialogBtnYes.name()),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                onFeedbackNeeded();
              }
            })
        .setNegativeButton(LocalizedTextConfig
                .get(LocalizedTextConfig.CustomizableStrings.feedbackDialogBtnNo.name()),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
              }
            })
        .setCancelable(true);

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();

    // show it
    alertDialog.show();
  }

  private void onFeedbackNeeded() {
    LOGGER.warn("Feedback: onFeedbackNeeded");
    // Setting showSurveyFeedback makes showTrialSurveyIfNeeded pass true to findSurveyToShow, even
    // when the launch did not come from a notification.
    showSurveyFeedback = true;
    showTrialSurveyIfNeeded();
  }

  /**
   * With a non-empty message, shows a dialog that cannot be cancelled and whose only button
   * finishes the activity. With an empty message, only a warning is logged and the activity stays
   * open.
   */
  private void onMMCClientDisable() {
    if (!MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage().isEmpty()) {
      LOGGER.warn("WIZ: DISABLE: MMC_CLIENT_DISABLED message: {}", MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage());

      AlertDialog.Builder adb = new AlertDialog.Builder(this);
      LayoutInflater inflater = LayoutInflater.from(this);
      adb.setMessage(MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage()).setCancelable(false)
          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              finish();
            }
          });

      adb.create().show();
    } else {
      LOGGER.warn("DISABLE: No MMC client disable messsge found");
    }
  }

  private void onResumeAux() {
    // The old-UI path calls super.onResume itself, forwards to the broadcast class activity and
    // finishes, skipping every other step.
    if (moboSharedPrefs.getBoolean(PrefKey.SHOW_OLD_UI)) {
      super.onResume();
      Intent intent = new Intent(this, clientContext.getBroadcastClass());

      startActivity(intent);
      finish();
      return;
    }
    Intent intent = getIntent();

    boolean setupWizardCompleted = intent.getBooleanExtra("setup_wizard_done", false);
    // Setup counts as complete if the wizard passed setup_wizard_done or shouldShowWizard says no
    // wizard is needed. The extra is removed so it is honoured only once.
    setupWizardCompleted = !VpnSetupWizardActivity.shouldShowWizard(getApplicationContext(), serviceManagerState, moboSharedPrefs) || setupWizardCompleted;
    intent.removeExtra("setup_wizard_done");

    boolean isDeveloperModeActive = false;
    Uri data = intent.getData();
    // Links are routed only when they have both a scheme and a host.
    if (data != null && data.getScheme() != null && data.getHost() != null) {
      String sendProblemReportDeeplinkPath = MoboConfigInstance.get().getGlobal().getProblemReportConfig().getDeepLinkPathSendProblemReport();
      String showProblemReportFormDeeplinkPath = MoboConfigInstance.get().getGlobal().getProblemReportConfig().getDeepLinkPathProblemReportForm();
      // On the devops host, one path stores developer mode and clears the intent data. The other
      // path only sets the local flag, which skips the wizard and the auth check and opens dev
      // options further down.
      if ("melvinor".equals(data.getScheme())) {
        if ("devops".equals(data.getHost())) {
          String path = data.getPath();
          String developerOptionCode = "/280028";
          String devOptionViewCode = "/562344";

          if (path != null && path.equals(developerOptionCode)) {
            LOGGER.warn("Enabling dev options");
            moboSharedPrefs.setInt(PrefKey.DEVELOPER_MODE, 9);
            intent.setData(null);

          } else if (path != null && path.equals(devOptionViewCode)) {
            LOGGER.warn("Showing dev options but not enabling");
            isDeveloperModeActive = true;
          }
        }
      } else if (showProblemReportFormDeeplinkPath.equals(data.getPath())) {
        String url = data.toString();
        String title = LocalizedTextConfig
            .get(LocalizedTextConfig.CustomizableStrings.reportProblem.name());

        startActivity(WebViewActivity.createIntent(this, url, title));
      } else if (sendProblemReportDeeplinkPath.equals(data.getPath())) {
        handleSendPr(data);
      } else {

        // Any other link counts as an activation link exactly when parseLink does not throw. In
        // that case the whole URI is stored in ACTIVATION_INPUT and the intent data is cleared.
        try {
          // check for activation link
          DeeplinkHandler d = f.e.a.d.d.o.r.b.O(
              casClientState);
          boolean isActivationIntent = true;
          try {
            String s = data.toString();
            d.parseLink(s);
            isActivationIntent = true;
          } catch (Exception e) {
            isActivationIntent = false;
          }
          if (isActivationIntent) {
            LOGGER.warn("Activation deeplink opened. uri={}", JsonUtils.toLogString(data));

            PreferencesApi pref = moboSharedPrefs;
            String uri = data.toString();
            ActivationManager.LOG.warn("ACTIVATION_INPUT: setting pref inputText={}", uri);
            pref.setString(PrefKey.ACTIVATION_INPUT, uri);

            intent.setData(null);
          }
        } catch (WrappedException e) {
        }

      }
    }

    checkInstallReferrer();

    showSurveyFromNotification = intent.getBooleanExtra("show_survey", false);

    String waitMessage;

    LOGGER.warn("onResume: setupWizardCompleted={} MMC_DISABLE={}", setupWizardCompleted, moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED));
    boolean showedMmcClientDisable = false;
    // A disabled client only shows the disable dialog; it skips the wizard, the service start and
    // the VPN check in the next branch.
    if (moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)) {
      onMMCClientDisable();
      showedMmcClientDisable = false;

    } else if (moboSharedPrefs.getBoolean(PrefKey.IS_SUPPORTED_VERSION) || supportedVersionDialogShown) {

      // An expired trial whose current-phase survey is done replaces this screen with the
      // end-of-trial activity and returns before any later step.
      if (trialUtils.isTrialEnabled() && trialUtils.isTrialExpired()) {
        super.onResume();
        if (trialUtils.isSurveyDone(trialUtils.getCurrentPhase())) {
          startEndOfTrialActivity();
          return;
        }
      }

      // Hands off to the wizard with the same link data and finishes; the true flag then skips the
      // survey, routing and cover removal below.
      if (!setupWizardCompleted
          && !isDeveloperModeActive) {
        //Launch wizard as the setup has not yet been completed

        LOGGER.warn("WIZ: start setup wizard");

        Intent wizardIntent = new Intent(VpnMainMoboActivity.this, clientContext.getActivityClass());

        wizardIntent.setData(intent.getData());

        startActivity(wizardIntent);

        finish();

        showedMmcClientDisable = true;
      } else if (MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients().length > 0
          && !moboSharedPrefs.getBoolean(PrefKey.ACTIVATION_EMAIL_SENT)) {

        LOGGER.warn("WIZ: setup is complete, sending email");

        if (emailHelper == null) {
          emailHelper = new ActivationEmailDialog(moboSharedPrefs, this);
        }

        //Create a dependency to send an activation email
        if (!waitForRegistration(LocalizedTextConfig
                .get(LocalizedTextConfig.CustomizableStrings.registrationProgressDialogEmail.name()),
            RegistrationReason.ACTIVATION_EMAIL)) {
          //Only display the activation e-mail dialog immediately if we aren't setting up the dependency
          emailHelper.showActivationDialog();
        }

        LOGGER.warn("WIZ: Activation email required.");
      } else if (CacheUtilities.promptForPostNotification(moboSharedPrefs)) {
        UIHelper.prepareForPermissionPrompt(this);

        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.POST_NOTIFICATIONS},
            REQUEST_POST_NOTIFICATION_ID);
      } else if (featureManager.isLoadBalancingActive() && shouldShowLocationPermission && !promptedLocationPermission) {

        if (!CacheUtilities.checkLanriLixScanPermission(this)) {
          shouldShowLocationPermission = false;
        }
        promptedLocationPermission = true;

        LOGGER.warn("WIZ: Activation email already sent.");

        handlePermissions();
      }
      // The service is started on every pass through the supported branch, whichever prompt above
      // was chosen.
      ServiceStarter.startServiceCompat(this, new Intent(getApplicationContext(), VpnCacheService.class), platformRestrictions, clientContext);

      // The VPN check needs the ENABLED preference and either a not-yet-refused dialog or the
      // force_check_vpn extra, and it is skipped once the wizard has taken over.
      if (moboSharedPrefs.getBoolean(PrefKey.ENABLED) && (showVpnDialog || shouldForceCheckVpn()) && !showedMmcClientDisable) {
        LOGGER.warn("VpnSimpleActivity: checkVpn()");
        checkVpn();
      }

    } else {//else the current supported value is false so handle it
      authManager.setConfig(this);
      supportedVersionDialogShown = true;
      showedMmcClientDisable = false;
    }

    // The progress text depends on whether a survey is pending. Trace: if the activation-email
    // branch above already started a wait, waitForRegistration returns true again without changing
    // the reason, so this whole survey step is skipped on this resume.
    if (this.trialUtils.getCurrentPhase() != null) {
      boolean isSurveyFound = this.trialUtils.findSurveyToShow(showSurveyFromNotification) != null;
      if (isSurveyFound) {
        waitMessage = LocalizedTextConfig
            .get(LocalizedTextConfig.CustomizableStrings.registrationProgressDialogTrialSurvey.name());
      } else {
        waitMessage = LocalizedTextConfig
            .get(LocalizedTextConfig.CustomizableStrings.registrationProgressDialog.name());
      }

      if (!showedMmcClientDisable
          && (waitMessage == null || !waitForRegistration(waitMessage,
              RegistrationReason.SURVEY))) {
        TrialManager trialUtils = this.trialUtils;
        // The reminder dialog replaces the survey at most once per instance, and only when the
        // launch was not from a notification and the phase has an alert reminder.
        if (!showSurveyFromNotification && !promptedFeedback && trialUtils.hasAlertReminder(trialUtils.getCurrentPhase())) {
          launchFeedbackDialog(
              this.trialUtils.getCurrentPhase().getSurvey().getReminder());
          promptedFeedback = true;
        } else {
          showTrialSurveyIfNeeded();
        }
      }
    }

    // SETUP WIZARD Step
    boolean isNewIntent = intent.getBooleanExtra(KEY_IS_NEW_INTENT, false);
    if (!isNewIntent) {
      if (!isDeveloperModeActive) {
        showedMmcClientDisable = checkAuthProvidersReady(showedMmcClientDisable, setupWizardCompleted, data);
      }
    }

    if (!showedMmcClientDisable && data != null) {

      // featurescreen links select a screen: /home selects position 0, and /optimize, /secure,
      // /bond and /block map to the configured position of their feature. Example: /secure uses
      // the SECUREWIFI position. Any other non-empty path throws IllegalStateException.
      if ("melvinor".equals(data.getScheme())
          && "featurescreen".equals(data.getHost())) {

        HomePresenter presenter = getPresenter();
        String fullPath = data.getPath();

        if (!StringUtils.isEmpty(fullPath)) {

          if ("/home".equals(fullPath)) {
            presenter.selectPosition(0);

          } else {

            FeatureUIConfig uiCfg = presenter.getGlobalConfig().getFeatureUI();
            int position;

            if ("/optimize".equals(fullPath)) {

              position = uiCfg.getFeaturePosition(FeatureType.OPTIMIZE);
            } else if ("/secure".equals(fullPath)) {

              position = uiCfg.getFeaturePosition(FeatureType.SECUREWIFI);
            } else if ("/bond".equals(fullPath)) {

              position = uiCfg.getFeaturePosition(FeatureType.BONDING);
            } else if ("/block".equals(fullPath)) {

              position = uiCfg.getFeaturePosition(FeatureType.SAFEWEB);
            } else {
              throw new IllegalStateException("Invalid deep link path: " + fullPath
                  + "\nShould be block|secure|optimize|block");
            }

            // A home-only layout moves the feature card on the view, if one is attached; a tabbed
            // layout selects the matching tab.
            if (presenter.isHomeOnly()) {

              HomeView view = (presenter.viewRef != null) ? presenter.viewRef.get() : null;
              if (view != null) {
                view.setHomeFeatureCardPosition(position);
              }
            } else {
              //HomeHasTabs
              presenter.selectFeatureTab(position, true);
            }
          }
        }
      } else if (isDeveloperModeActive) {
        HomePresenter presenter = getPresenter();
        HomeView view = (presenter.viewRef != null) ? presenter.viewRef.get() : null;
        if (view != null) {
          view.goToDevOptions();
        }

      }
      // Clearing the data stops the same link from being handled again on the next resume.
      intent.setData(null);
    }

    // When the wizard has taken over, the cover stays up because this activity is already
    // finishing.
    if (!showedMmcClientDisable) {
      hideScreenCover();
    }

    intent.putExtra(KEY_IS_NEW_INTENT, false);
  }

  /**
   * The enable_and_close extra makes the activity finish after it starts the VPN or after the user
   * cancels consent.
   */
  private boolean shouldCloseActivity() {
    return getIntent().getBooleanExtra("enable_and_close", false);
  }

  private boolean shouldForceCheckVpn() {
    return getIntent().getBooleanExtra("force_check_vpn", false);
  }

  private boolean shouldShowSplash() {
    return !moboSharedPrefs.getBoolean(PrefKey.HAS_SHOWN_SPLASH_SCREEN);
  }

  /**
   * Builds a full-screen translucent dialog. The background uses the splash color, or the general
   * background color when the splash color is empty; Color.parseColor throws on a malformed
   * string. HAS_SHOWN_SPLASH_SCREEN is written before show, so the splash appears at most once
   * even if it is interrupted.
   */
  private void showSplashDialog(final ResultCallback<Void> callback) {
    final Dialog splashDialog = new Dialog(this,
        android.R.style.Theme_Translucent_NoTitleBar);

    splashDialog.requestWindowFeature(1);
    final Window window = splashDialog.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    View v = LayoutInflater.from(this).inflate(LayoutRes.activity_splash_simple, null, false);
    View backgroundView = v.findViewById(ViewIds.v_background);
    ImageView icon = v.findViewById(ViewIds.logo);

    int backgroundColorHex = Color.parseColor(
        StringUtils.isEmpty(MoboConfigInstance.get().getGlobal().getBrandingConfig().getSplashBackgroundColorHex()) ? MoboConfigInstance.get().getGlobal().getBrandingConfig().getBackgroundColorHex() :
            MoboConfigInstance.get().getGlobal().getBrandingConfig().getSplashBackgroundColorHex());

    backgroundView.setBackgroundColor(backgroundColorHex);

    // The logo resource comes from clientContext, chosen by the negated result of
    // f.e.a.d.d.o.r.b.Y on the parsed background color.
    icon.setImageResource(
        clientContext.getTimeoutMillis(
            !f.e.a.d.d.o.r.b.Y(backgroundColorHex)
        )
    );

    splashDialog.setContentView(v);

    layoutParams.gravity = 17;
    layoutParams.flags &= -5;

    window.setAttributes(layoutParams);
    splashDialog.getWindow().setLayout(-1, -1);

    moboSharedPrefs.setBoolean(PrefKey.HAS_SHOWN_SPLASH_SCREEN, true);

    splashDialog.setCancelable(false);
    // The caller's callback, which runs onResumeAux from onResume, is passed to DialogShowListener
    // together with the dialog.
    splashDialog.setOnShowListener(new DialogShowListener(this, splashDialog,
        callback));
    splashDialog.show();
  }

  /**
   * Does nothing when the trial is disabled or a survey is already showing. Otherwise it launches
   * the survey that findSurveyToShow returns, if there is one.
   */
  private void showTrialSurveyIfNeeded() {
    if (trialUtils.isTrialEnabled() && !showingSurvey) {
      TrialPhaseConfig surveyToDisplay = this.trialUtils.findSurveyToShow(showSurveyFromNotification || showSurveyFeedback);
      if (surveyToDisplay != null) {
        startWebSurveyActivity(surveyToDisplay);
        showingSurvey = true;
      }
    }
  }

  private void startVpn() {
    ServiceManager.sendCommand(this, 111);
    if (shouldCloseActivity()) {
      finish();
    }
  }

  /**
   * Passes the phase name as an extra and waits for a result under REQUEST_CODE_SURVEY; on
   * RESULT_OK, onActivityResult restarts this activity.
   */
  private void startWebSurveyActivity(TrialPhaseConfig phase) {

    if (!showingSurvey) {
      Intent intent = new Intent();
      intent.putExtra("phase_name", phase.getName());

      startActivityForResult(intent, REQUEST_CODE_SURVEY);
      showingSurvey = true;
    }
  }

  /**
   * Returns true while waiting for an AOID. The first call shows a progress dialog that cannot be
   * cancelled and records the reason. Later calls during the same wait return true without a new
   * dialog and keep the first reason. Once an AOID is stored it returns false.
   */
  private boolean waitForRegistration(String progressText, RegistrationReason reason) {
    if (moboSharedPrefs.getLong(PrefKey.AOID) == defaultAOID) {
      if (!waitingForRegistration) {
        LOGGER.warn("launchRegistrationDialog");

        this.moboSharedPrefs.setBoolean(PrefKey.MMC_WAITING_FOR_REGISTRATION, true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressText);
        progressDialog.setCancelable(false);

        progressDialog.show();
        waitingForRegistration = true;
        pendingRegistrationReason = reason;
      }
      return waitingForRegistration;

    } else {
      LOGGER.warn("survey: AOID has been set: {} ",
          moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID);
    }
    return false;
  }


  /**
   * Checks whether auth providers are ready and starts the setup wizard when setup is not complete.
   *
   * @return true if the setup wizard was started or showedMmcClientDisable was already true
   */
  public boolean checkAuthProvidersReady(boolean showedMmcClientDisable, boolean setupWizardCompleted, Uri data) {

    //Adjust the activation link step to the state of the auth manager
    boolean authProviderSet = authManager.hasAuthProvider();
    // Without an auth provider, the activation link step is removed and setup is treated as
    // incomplete, so the wizard starts even when the caller passed true.
    if (!authProviderSet) {
      ActivationManager.removeActivationLinkStep(moboSharedPrefs);
      setupWizardCompleted = false;
    } else {
      // With a provider, the step is added only when the wizard config has a validation key step.
      if (MoboConfigInstance.get().getGlobal().getSetupWizardConfig().hasValidationKeyStep()) {
        ActivationManager.addActivationLinkStep(moboSharedPrefs);
      }
    }

    //Launch wizard as the setup has not yet been completed
    if (!showedMmcClientDisable && !setupWizardCompleted) {

      LOGGER.warn("checkAuthProvidersReady() WIZ: start setup wizard");

      Intent wizardIntent = new Intent(VpnMainMoboActivity.this, clientContext.getActivityClass());

      wizardIntent.setData(data);
      startActivity(wizardIntent);

      finish();

      showedMmcClientDisable = true;
    }
    return showedMmcClientDisable;
  }


  /**
   * A permission is kept if it has never been prompted or if the system would show a rationale for
   * it. Otherwise it is left out, which covers a permission the user refused with "don't ask
   * again".
   */
  public List<String> filterPromptablePermissions(List<String> permsToFilter) {

    List<String> filteredPermissions = new ArrayList<>();

    for (String perm : permsToFilter) {
      if (CacheUtilities.hasNeverPromptedPermission(perm, moboSharedPrefs)
          || ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
        filteredPermissions.add(perm);
      } else {
        LOGGER.warn("Excluding {} perm, user says don't ask again", perm);
      }
    }

    return filteredPermissions;
  }

  /**
   * Priority order: the promptable needed permissions first. If there are none, or
   * promptPermissions returns false, the promptable permissions from prHelper are re-prompted.
   * Data usage access is asked only when those are empty too and prHelper reports ready.
   */
  public void handlePermissions() {

    UIHelper.prepareForPermissionPrompt(this);

    final List<String> neededPermissions = CacheUtilities.getNeededPermissions(telephonyManager, gpsLocation, featureManager, prHelper);

    List<String> filteredNeededPermissions = filterPromptablePermissions(neededPermissions);

    //prompt for the needed permissions first, then re-prompt, then ask for data usage access
    if (!filteredNeededPermissions.isEmpty()
        && CacheUtilities.promptPermissions(this, filteredNeededPermissions, moboSharedPrefs)) {
      LOGGER.warn("Prompting for permissions {}",
          Arrays.toString(filteredNeededPermissions.toArray(new String[0])));
    } else if (!filterPromptablePermissions(prHelper.getNames()).isEmpty()) {
      LOGGER.warn("Re-prompting for permission {}", Arrays.toString(
          filterPromptablePermissions(prHelper.getNames()).toArray(
              new String[0])));

      CacheUtilities.promptPermissions(this, filterPromptablePermissions(prHelper.getNames()),
          moboSharedPrefs, true);
    } else if (prHelper.isReady()) {
      LOGGER.warn("Prompting for datausage permission");
      this.promptForDataUsagePermission();
    }
  }

  @Override
  public void injectDependencies() {
    super.injectDependencies();

    // Injection waits until the application context holder has a context, after the parent class
    // has injected its own dependencies.
    AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
  }

  /**
   * The ${APP_NAME} placeholder in the configured text becomes the app's name. The dialog cannot
   * be cancelled, and OK opens the usage-access settings screen. onCreate builds it once and
   * promptForDataUsagePermission reuses it.
   */
  public Dialog makeUsagePermissionPromptDialog() {

    String dataUsagePermissionDialogText = MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogText()
        .replace("${APP_NAME}", CacheUtilities.getApplicationName(this));
    AlertDialog.Builder adb = new AlertDialog.Builder(this);

    adb.setTitle(MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogTitle())
        .setMessage(dataUsagePermissionDialogText).setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {

            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
          }
        });

    return adb.create();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode,
      Intent data) {

    // VPN consent granted stores HASVPN and starts the VPN. A refusal sets showVpnDialog false and
    // finishes the activity only for enable_and_close launches. Any other VPN result code does
    // nothing.
    if (requestCode == REQUEST_CODE_VPN) {
      if (resultCode == RESULT_OK) {
        LOGGER.warn("HASVPN to true");
        moboSharedPrefs.setBoolean(PrefKey.HASVPN, true);
        startVpn();
      } else if (resultCode == RESULT_CANCELED) {
        showVpnDialog = false;
        if (shouldCloseActivity()) {
          finish();
        }
      }
    } else if (requestCode == REQUEST_CODE_SURVEY) {
      // A completed survey restarts this activity with its current intent, so the resume flow runs
      // again.
      if (resultCode == RESULT_OK) {
        Intent newIntent = getIntent();
        finish();
        startActivity(newIntent);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers for default shared-preference changes; onSharedPreferenceChanged reacts only to
    // the aoid, mmc_client_disabled and is_supported_version keys.
    moboSharedPrefs.setBoolean(PrefKey.ALLOW_DISABLE, false);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    preferences.registerOnSharedPreferenceChangeListener(this);

    usagePermissionPrompt = makeUsagePermissionPromptDialog();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Marks the intent as new and makes it the current one, so the next onResumeAux reads its link
    // and extras and skips the auth check.
    if (intent != null) {
      intent.putExtra(KEY_IS_NEW_INTENT, true);
    }
    setIntent(intent);
  }

  @Override
  public void onPause() {
    showVpnDialog = true;
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {

    switch (requestCode) {
      // The prompted flag is stored only when results are non-empty, so an interrupted request can
      // be asked again. A grant or a denial is only logged.
      case REQUEST_POST_NOTIFICATION_ID: {
        if (grantResults.length > 0) {
          moboSharedPrefs.setBoolean(PrefKey.POST_NOTIFICATION_PERM_PROMPTED, true);
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // post notification permission granted. all good
            LOGGER.warn("POST NOTIFICATION permission granted");
          } else {
            // user denied post notification permission
            LOGGER.warn("POST NOTIFICATION permission denied");
          }
          return;
        }
      }


    }
  }

  @Override
  public void onResume() {
    // The cover goes up first. With a splash pending, onResumeAux waits for the dialog's callback;
    // super.onResume runs after either path.
    showScreenCover();
    if (shouldShowSplash()) {
      showSplashDialog(result -> onResumeAux());
    } else {
      onResumeAux();
    }
    super.onResume();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences loadSharedPreferencesFromFile,
      String key) {
    // When an AOID other than the default arrives, the progress dialog is dismissed and the
    // recorded pending step runs: the activation dialog or the survey. Then the wait state is
    // reset to NOT_WAITING. Key names are compared ignoring case.
    if (key.equalsIgnoreCase("aoid") && moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      if (pendingRegistrationReason == RegistrationReason.ACTIVATION_EMAIL) {
        LOGGER.warn("WIZ: AOID changed: {}", moboSharedPrefs.getLong(PrefKey.AOID));
        if (emailHelper == null) {
          emailHelper = new ActivationEmailDialog(this.moboSharedPrefs, this);
        }
        emailHelper.showActivationDialog();
      } else if (pendingRegistrationReason == RegistrationReason.SURVEY) {
        showTrialSurveyIfNeeded();
      }
      waitingForRegistration = false;
      pendingRegistrationReason = RegistrationReason.NOT_WAITING;

    } else {
      // A live switch to disabled shows the disable dialog; a switch to unsupported hands the
      // activity to authManager.setConfig.
      if (key.equalsIgnoreCase("mmc_client_disabled")
          && moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)) {
        onMMCClientDisable();
      } else if (key.equalsIgnoreCase("is_supported_version")
          && !moboSharedPrefs.getBoolean(PrefKey.IS_SUPPORTED_VERSION)) {
        LOGGER.warn("Unsupported version: pref change detected. ");

        authManager.setConfig(this);
      }
    }
  }

  @Override
  public void onStop() {
    LOGGER.warn("onStop");
    // Resetting this lets the unsupported-version path run again after the activity has been
    // hidden.
    supportedVersionDialogShown = false;
    super.onStop();
  }

  public void promptForDataUsagePermission() {
    // Returns early while the prompt is visible, so repeated calls never stack a second copy of
    // the dialog.
    if (usagePermissionPrompt.isShowing()) {
      return;
    }

    usagePermissionPrompt.show();
  }

  /**
   * Shows the launcher icon with the trial's end text in a separate screen and finishes this one.
   */
  public void startEndOfTrialActivity() {
    int trialExpiredIconRes = DrawableIds.ic_launcher;
    String message = trialUtils.getTrialConfig().getEndDisplayText();

    Intent intent = new Intent(this, SimpleIconTextActivity.class);
    intent.putExtra("icon", trialExpiredIconRes);
    intent.putExtra("text", message);
    startActivity(intent);
    finish();
  }
}
