/*
 * Main screen of the VPN build, and most of its work happens in onResume. Each resume walks a
 * fixed chain: a client-disabled message, the end-of-trial screen, the setup wizard, the
 * activation email or the permission prompts, starting the cache service and checking VPN
 * permission, and finally trial registration and the survey. When the AOID preference still holds
 * -1, a progress dialog blocks the screen and records a RegistrationReason.
 * onSharedPreferenceChanged later sees the new AOID, runs the pending action and resets that
 * state. Surveys appear as a SurveyFragment added over the main layout. The back key drives that
 * fragment's web view, and onSurveyExit removes the fragment again.
 */
package com.velledex.cacheengine.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

import app.alerts.AlertManager;
import app.alerts.NetworkUtils;
import app.alerts.ServiceStarter;
import app.debug.stats.ExitClickListener;
import app.debug.stats.SurveyFragment;
import app.di.component.ActivationEmailDialog;
import app.di.component.VpnPermissions;
import app.drawables.ViewIds;
import app.dimens.LayoutRes;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A VPN based SimpleWelviZaActivity that starts the cache service.
 * Manual start/stop is disabled.
 */
public class VpnSimpleWelviZaActivity extends SimpleWelviZaActivity implements SurveyFragment.Listener{
    /**
     * When this intent extra is true, onResume skips the wizard check and goes straight to the
     * activation email or the permission handling.
     */
    public static final String EXTRA_SETUPWIZARD_DONE = "setup_wizard_done";
    private static final String SURVEY_FRAGMENT_TAG = "survey_fragment_tag";

    /**
     * Manufacturer whitelist taken from global config. OEMCompatability fills it lazily on its
     * first call and then reuses it.
     */
    private String[] oems = null;
    /**
     * Set back to true in onPause and set to false when the user cancels the VPN permission
     * result. Without the force_check_vpn extra, the VPN check in onResume therefore waits until
     * after the next pause.
     */
    private boolean showVpnDialog = true;
    /**
     * Together with promptedLocationPermission, this limits the load-balancing location check in
     * onResume to once per activity instance.
     */
    private boolean shouldShowLocationPermission = true;
    private boolean promptedLocationPermission = false;
    private SurveyFragment surveyFragment = null;

    /**
     * AOID value that means registration has not happened yet. waitForRegistration and
     * onSharedPreferenceChanged both compare the stored AOID against it.
     */
    private long defaultAOID = -1;
    private ActivationEmailDialog emailHelper;
    /**
     * Built in onCreate, so promptForDataUsagePermission can only run after onCreate has been
     * called.
     */
    private Dialog usagePermissionPrompt;

    /**
     * Stops a second survey fragment from being added. startWebSurveyActivity sets it and
     * onSurveyExit clears it.
     */
    public boolean showingSurvey = false;
    /**
     * Set once the feedback reminder dialog has been shown. On later resumes the survey path is
     * taken instead of showing the reminder again.
     */
    public boolean promptedFeedback = false;
    /**
     * Set when the user accepts the feedback dialog; it is then passed to findSurveyToShow.
     */
    public boolean showSurveyFeedback = false;



    /**
     * Records what to do once the AOID arrives. NOT_WAITING means nothing is pending. Only
     * MMC_REGISTRATION gets a timeout.
     */
    public enum RegistrationReason{NOT_WAITING, ACTIVATION_EMAIL, SURVEY, MMC_REGISTRATION}
    private RegistrationReason pendingRegistrationReason = RegistrationReason.NOT_WAITING;

    /**
     * True from the moment the registration progress dialog is shown. Within this class, only the
     * AOID branch of onSharedPreferenceChanged clears it.
     */
    private boolean waitingForRegistration = false;
    private boolean showSurveyFromNotification;
    private ProgressDialog progressDialog;

    /**
     * Timeout for the MMC_REGISTRATION progress dialog: 10000 ms, so the dialog is cancelled after
     * 10 seconds if the AOID has not arrived.
     */
    public long registrationWaitTimeMs = 10000; //10 Secs


    /**
     * Sets whitelisted when Build.MANUFACTURER matches any whitelist entry, ignoring case; for
     * example "samsung" matches "Samsung". An empty list or a null manufacturer leaves it false.
     */
    private void OEMCompatability(Context context){

        if (oems == null) {
            oems = MoboConfigInstance.get().getGlobal().getOemWhitelist().values().toArray(new String[0]);
        }
        String oem = android.os.Build.MANUFACTURER;
        boolean whitelisted = false;
        if(oems != null && oems.length > 0 && oem != null){
            for(String s : oems){
                if (s.equalsIgnoreCase(oem)) whitelisted = true;
            }
        }
        if(!whitelisted){
            if (!moboSharedPrefs.getBoolean(PrefKey.WHITELIST_CHECKBOX)){
                if(!moboSharedPrefs.getBoolean(PrefKey.WHITELIST_SHOWN)){
                }
            }
        }
    }



    /**
     * Only a true result from requestVpnPermission starts the VPN and launches the first feature
     * here. The RESULT_OK branch of onActivityResult runs the same two steps.
     */
    private void checkVpn() {
        if(VpnPermissions.requestVpnPermission(this, moboSharedPrefs, true, 0)) {
            startVpn();
            presenter.launchFirstFeature();
        }
    }


    /**
     * Called by the registration timer once registrationWaitTimeMs has passed; it cancels the
     * dialog shown by waitForRegistration.
     */
    private void clearActivationDialog(){
        LOGGER.warn("Timer: clear registration");
        progressDialog.cancel();
    }


    /**
     * Title and body come from the reminder's notification, and both button labels come from
     * localized config. Yes leads to onFeedbackNeeded; No only cancels the dialog, which is also
     * cancelable by back.
     */
    private void launchFeedbackDialog(ReminderConfig reminder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(reminder.getNotification().getTitle())
                .setMessage(reminder.getNotification().getBody())
                .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.feedbackDialogBtnYes.name()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onFeedbackNeeded();
                            }
                        })
                .setNegativeButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.feedbackDialogBtnNo.name()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void onFeedbackNeeded(){
        LOGGER.warn("Feedback: onFeedbackNeeded");
        // Set before the survey call so that findSurveyToShow receives true even when the screen
        // was not opened from a notification.
        showSurveyFeedback = true;
        showTrialSurveyIfNeeded();

    }


    /**
     * With a non-empty disable message, it hides the feature UI and shows a non-cancelable dialog
     * whose only button finishes the activity. With an empty message it only logs.
     */
    private void onMMCClientDisable() {
        ///if we have a permanently disabled message: display it and close activity
        if(!MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage().isEmpty()) {
            LOGGER.warn("WIZ: DISABLE: MMC_CLIENT_DISABLED message: {}", MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage());
            hideFeaturesUI();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            builder.setMessage(MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage())
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else{
            LOGGER.warn("DISABLE: No MMC client disable messsge found");
        }
    }


    private boolean shouldCloseActivity() {
        // When this extra is set, the activity finishes after starting the VPN or after the user
        // cancels the VPN permission. onResume also passes it on to the setup wizard.
        return this.getIntent().getBooleanExtra("enable_and_close", false);
    }


    private boolean shouldForceCheckVpn() {
        // Lets onResume run checkVpn even when showVpnDialog is false.
        return this.getIntent().getBooleanExtra("force_check_vpn", false);
    }


    /**
     * Dialog with a "show again" checkbox. Pressing OK stores the preference, dismisses the dialog
     * and continues with checkVpn.
     */
    private void showIncompatabilityDialog(PreferencesApi preferences, Context context){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(LayoutRes.incompatability_dialog, null);

        builder.setTitle("Compatibility Warning");
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        final android.app.AlertDialog dialog = builder.create();
        final CheckBox show_again_checkbox = (CheckBox)dialogLayout.findViewById(ViewIds.show_again);

        dialogLayout.findViewById(ViewIds.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is the inverse of the box: checked stores false and unchecked
                // stores true.
                if(show_again_checkbox.isChecked()){
                    preferences.setBoolean(PrefKey.WHITELIST_CHECKBOX, false);
                }else{
                    preferences.setBoolean(PrefKey.WHITELIST_CHECKBOX, true);
                }
                dialog.dismiss();

                checkVpn();
            }
        });
        // Marked as shown before the dialog appears, so it counts as shown even if the user
        // dismisses it with back.
        preferences.setBoolean(PrefKey.WHITELIST_SHOWN, true);
        dialog.show();
    }

    /**
     * Acts only while the trial is enabled and no survey is showing. findSurveyToShow gets true
     * when the screen came from a notification or the feedback was accepted. A null phase means no
     * survey is shown.
     */
    private void showTrialSurveyIfNeeded(){
        if(trialUtils.isTrialEnabled()) {
            if(!showingSurvey) {
                TrialPhaseConfig phase = trialUtils.findSurveyToShow(showSurveyFromNotification||showSurveyFeedback);
                if (phase != null) {
                    startWebSurveyActivity(phase);
                    showingSurvey = true;
                }
            }
        }
    }


    /**
     * Sends command 111 through ServiceManager. With the enable_and_close extra, the activity then
     * finishes.
     */
    private void startVpn() {
        ServiceManager.sendCommand(this, 111);
        if(shouldCloseActivity()) {
            finish();
        }
    }

    /**
     * Adds the fragment into the container of the main_welviZa_UI view, passing the phase name
     * under "phase_name". onAttachFragment then hooks up its exit listener.
     */
    private void startWebSurveyActivity(TrialPhaseConfig phase) {
        if(!showingSurvey){
            View parentLayout = findViewById(ViewIds.main_welviZa_UI);
            Bundle arguments = new Bundle();
            arguments.putString("phase_name", phase.getName());
            surveyFragment = new SurveyFragment();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = Objects.requireNonNull(getSupportFragmentManager()).beginTransaction();

            surveyFragment.setArguments(arguments);

            fragmentTransaction.add(parentLayout.getId(), surveyFragment, SURVEY_FRAGMENT_TAG);
            fragmentTransaction.commit();
            LOGGER.warn("survey: start fragment webview");
            showingSurvey = true;
        }
    }


    /**
     * Returns false when the AOID already differs from -1, so the caller can go ahead. Otherwise,
     * on the first call it sets MMC_WAITING_FOR_REGISTRATION, shows a non-cancelable progress
     * dialog and records the reason. That call and any later ones while waiting return true, and
     * no further dialog is shown.
     */
    private boolean waitForRegistration(String message, RegistrationReason registrationReason) {
        //make sure dialog isn't already showing AND there is still a pending registration or survey
        boolean result = false;
        if(moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID){
            // This branch requires the AOID to differ from -1, so the logged value is always true.
            LOGGER.warn("survey: AOID has been set: {} ", (moboSharedPrefs.getLong(PrefKey.AOID) == defaultAOID) ? false : true);
            result = false;
        } else{
            if(!waitingForRegistration){
                LOGGER.warn("launchRegistrationDialog");
                moboSharedPrefs.setBoolean(PrefKey.MMC_WAITING_FOR_REGISTRATION, true);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
                waitingForRegistration = true;
                pendingRegistrationReason = registrationReason;

                if(registrationReason.equals(RegistrationReason.MMC_REGISTRATION)){

                    // A new Timer is created per MMC_REGISTRATION wait. Its task cancels the timer
                    // after the single run, so the timer's thread ends.
                    Timer timer = new Timer();
                    LOGGER.warn("Timer: start registration timer");
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            clearActivationDialog();
                            timer.cancel();
                        }
                    }, registrationWaitTimeMs);
                }
            }
            result = waitingForRegistration;
        }
        return result;
    }

    /**
     * Keeps a permission if it has never been prompted, or if the system says a rationale should
     * be shown. Permissions that were prompted before and have no rationale, meaning the user
     * chose "don't ask again", are dropped. Input order is kept, and an empty list gives an empty
     * result.
     */
    public List<String> filterPromptablePermissions(List<String> permissions) {

        List<String> result = new ArrayList<>();

        for (String p: permissions) {

            if (!CacheUtilities.hasNeverPromptedPermission(p, moboSharedPrefs)) {
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                    LOGGER.warn("Excluding {} perm, user says don't ask again", p);
                    continue;
                }
            }
            result.add(p);
        }

        return result;
    }

    /**
     * These overrides tell the base class which VPN subclass to open for each feature.
     */
    @Override
    public Class<?> getSimpleSafeWebClass() {
        return VpnSimpleSafeWebActivity.class;
    }

    @Override
    public Class<?> getSimpleSecureWifiClass() {
        return VpnSimpleSecureWifiActivity.class;
    }

    @Override
    public Class<?> getSimpleDataSaverClass() {
        return VpnSimpleDataSaverActivity.class;
    }

    @Override
    public Class<?> getSimpleLanriLixClass() {
        return VpnSimpleLanriLixActivity.class;
    }

    /*
     * Prompts for the permissions the app needs, one step at a time:
     * first the needed permissions that may still be prompted for,
     * then the permissions reported by the permission helper are re-prompted,
     * and finally the data usage permission if the permission helper asks for it.
     */
    public void handlePermissions() {

        // Marks prompting as in progress. Only the final fallback, when nothing at all is left to
        // ask, resets it to false.
        ui.menuVisible = true;
        //filter out permissions the user asked not to be prompted for again
        List<String> perms = filterPromptablePermissions(CacheUtilities.getNeededPermissions(telephonyManager, gpsLocation, featureManager, prHelper));

        // The fallback chain runs when nothing is left to prompt for or the prompt was not issued.
        // It tries a re-prompt of the helper's required permissions, then data usage access, and
        // only then clears the prompting flag (ui.menuVisible).
        if (perms.isEmpty()  || !CacheUtilities.promptPermissions(this,  perms, moboSharedPrefs)) {

            List<String> rePromptPermissions = filterPromptablePermissions(prHelper.getNames());

            if (!rePromptPermissions.isEmpty()){
                LOGGER.warn("Re-prompting for permission {}", Arrays.toString(filterPromptablePermissions(prHelper.getNames()).toArray(new String[0])));
                // Re-prompts the helper's required permissions that are still promptable.
                CacheUtilities.promptPermissions(this, filterPromptablePermissions(prHelper.getNames()), moboSharedPrefs, true);
            }
            else if (prHelper.isReady()) {
                LOGGER.warn("Prompting for datausage permission");
                // The data usage access prompt is reached only when no runtime permission is left
                // to re-prompt and the helper reports ready.
                promptForDataUsagePermission();
            } else {
                ui.menuVisible = false;
            }
        } else {
            // Here promptPermissions has already issued the prompt from inside the condition, so
            // this branch only logs.
            LOGGER.warn("Prompting for permissions {}", Arrays.toString(perms.toArray(new String[0])));
        }
    }

    //Probably better to use the native api for permission prompt and not manually handle it
    public void promptForDataUsagePermission(){
        // Keeps the same dialog from being shown twice when handlePermissions runs again while it
        // is open.
        if (usagePermissionPrompt.isShowing()) {
            return;
        }
        usagePermissionPrompt.show();
    }


    /**
     * Replaces the ${APP_NAME} placeholder in the configured text with the app name. The dialog is
     * non-cancelable, and OK opens the system usage access settings; when the user comes back,
     * onResume runs handlePermissions again.
     */
    public Dialog makeUsagePermissionPromptDialog() {
        String dialogText = MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogText()
                .replace("${APP_NAME}", CacheUtilities.getApplicationName(this));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogTitle())
                .setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                });
        return builder.create();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Request code 111 finishes the activity, code 113 is ignored, and every other code is
        // treated as the VPN permission result.
        if(requestCode == 111) {
            // vpn result:
            finish();
        } else if(requestCode != 113) {
            if(resultCode == RESULT_OK) {
                LOGGER.warn("HASVPN to true");
                moboSharedPrefs.setBoolean(PrefKey.HASVPN, true);
                // The user granted VPN permission: HASVPN is recorded, then the same steps as in
                // checkVpn run.
                startVpn();
                presenter.launchFirstFeature();

            } else if(resultCode == RESULT_CANCELED) {
                // onActivityResult runs before the next onResume. Clearing the flag keeps that
                // resume from calling checkVpn again right after a cancel. Other result codes do
                // nothing.
                showVpnDialog = false;
                if(shouldCloseActivity()) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if(fragment instanceof SurveyFragment) {
            SurveyFragment surveyFragmentToAttach = (SurveyFragment)fragment;
            // Fragments the fragment manager re-creates also pass through here, so the survey can
            // always report back to onSurveyExit.
            surveyFragmentToAttach.exitListener = this;
        }
    }


    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // ALLOW_DISABLE is reset to false on every create.
        moboSharedPrefs.setBoolean(PrefKey.ALLOW_DISABLE, false);
        // Lets onSharedPreferenceChanged react to the aoid and mmc_client_disabled keys. onDestroy
        // removes the listener again.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        usagePermissionPrompt = makeUsagePermissionPromptDialog();
    }


    public void  onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a survey fragment is present, back first steps back in its web view if the survey
        // is not complete. Otherwise it shows a skip or go-back confirmation handled by
        // ExitClickListener. The key is consumed either way, so the activity does not close.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && surveyFragment != null) {
            if(surveyFragment.surveyWebView.canGoBack() && !surveyFragment.surveyComplete){
                surveyFragment.surveyWebView.goBack();
            } else{
                AlertManager.buildErrorDialog(surveyFragment.getActivity(), LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.cancelSurvey.name()),
                        null,
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.skip.name()),
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.goBack.name()),
                        new ExitClickListener(surveyFragment));
            }
            SurveyFragment.LOG.warn("Survey: back pressed");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onNewIntent(Intent intent){
        // onResume reads its extras (show_survey, enable_and_close, force_check_vpn,
        // setup_wizard_done) from getIntent, so the newest intent must replace the old one.
        setIntent(intent);
    }


    @Override
    public void onPause() {
        // Re-arms the VPN check for the next resume.
        showVpnDialog = true;
        super.onPause();
    }


    @Override
    public void onResume() {
        boolean setupWizardDone = this.getIntent().getBooleanExtra(EXTRA_SETUPWIZARD_DONE,false);
        ui.paused = false;

        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            // notifications
            showSurveyFromNotification = startIntent.getBooleanExtra("show_survey", false);
            // The extra is consumed so that a later resume with the same intent does not trigger
            // the survey again.
            startIntent.removeExtra("show_survey");
        } else {
            showSurveyFromNotification = false;
        }

        LOGGER.warn("Survey: onResume: setupWizardCompleted={} MMC_DISABLE={} showSurvey: {}", setupWizardDone,  moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED), showSurveyFromNotification);

        trialUtils.scheduleInstallReminder();


        // A disabled client skips the whole setup, service and VPN chain, but the trial block
        // below still runs.
        if(moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)){
            onMMCClientDisable();
        }  else{
            if(trialUtils.isTrialEnabled() && trialUtils.isTrialExpired()) {
                // When the end-of-trial screen is started, this is the only super.onResume call,
                // because the method returns right after it.
                super.onResume();
                //the trial is over: once the survey of the current phase is done, show the end of trial screen
                if(presenter.connectionStatus.isSurveyDone(presenter.connectionStatus.getCurrentPhase()) ){
                    ui.activity.startEndOfTrialActivity();
                    return;
                }
            }
            // The wizard is skipped when the caller marks it done or shouldShowWizard returns
            // false.
            if (setupWizardDone || !VpnSetupWizardActivity.shouldShowWizard(this.getApplicationContext(), serviceManagerState, moboSharedPrefs)) {

                String[] recipients = MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients();
                // The activation email takes priority: while recipients are configured and no
                // email has been sent, permission handling waits for a later resume.
                if(recipients.length > 0 && !moboSharedPrefs.getBoolean(PrefKey.ACTIVATION_EMAIL_SENT)) {
                    LOGGER.warn("WIZ: setup is complete, sending email");
                    if(emailHelper == null){
                        emailHelper = new ActivationEmailDialog(moboSharedPrefs, this);
                    }
                    // A true result defers the activation dialog until the AOID arrives, when
                    // onSharedPreferenceChanged shows it.
                    if (!waitForRegistration(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.registrationProgressDialogEmail.name()), RegistrationReason.ACTIVATION_EMAIL)){
                        emailHelper.showActivationDialog();
                    }
                    LOGGER.warn("WIZ: Activation email required.");
                }
                else{
                    if(featureManager.isLoadBalancingActive() && shouldShowLocationPermission && !promptedLocationPermission){
                        if(!CacheUtilities.checkLanriLixScanPermission(this)) {
                            // The branch requires the flag to be true, so this sets it to false
                            // when the location scan permission is missing.
                            shouldShowLocationPermission = !shouldShowLocationPermission;
                        }
                        promptedLocationPermission = true;
                    }
                    LOGGER.warn("WIZ: Activation email already sent.");
                    handlePermissions();
                }
            }

            else {
                //launch the setup wizard
                LOGGER.warn("WIZ: start setup wizard");
                // The wizard activity comes from clientContext and inherits enable_and_close.
                // Setting ui.paused true keeps the VPN check and the trial steps below from
                // running for this finishing instance.
                Intent wizIntent = new Intent(this, clientContext.getActivityClass());
                if(startIntent != null) {
                    wizIntent.putExtra("enable_and_close", startIntent.getBooleanExtra("enable_and_close", false));
                }
                startActivity(wizIntent);
                finish();
                ui.paused= true;
            }
            //start the cache service
            ServiceStarter.startServiceCompat(this, new Intent(getApplicationContext(), VpnCacheService.class), platformRestrictions, clientContext);
            // The VPN is checked only when the app is enabled, the screen is not finishing into
            // the wizard, and either a pause has re-armed showVpnDialog or force_check_vpn is set.
            if (moboSharedPrefs.getBoolean(PrefKey.ENABLED) && (showVpnDialog || shouldForceCheckVpn()) && !ui.paused ) {
                LOGGER.warn("VpnSimpleActivity: checkVpn()");
                checkVpn();
            }
        }


        // Trial registration and the survey need a current phase and an active network connection.
        if(trialUtils.getCurrentPhase() != null)
        {
            if(NetworkUtils.getActiveConnectionType(this.getApplicationContext()) != ConnectionType.NONE )
            {
                String message = null;
                RegistrationReason reason = null;
                // A due survey waits for registration with reason SURVEY. Otherwise
                // MMC_REGISTRATION is used, which comes with the 10 second timeout.
                if(trialUtils.findSurveyToShow(showSurveyFromNotification) != null)
                {
                    message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.registrationProgressDialogTrialSurvey.name());
                    reason = RegistrationReason.SURVEY;
                }
                else
                {
                    message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.registrationProgressDialog.name());
                    reason = RegistrationReason.MMC_REGISTRATION;
                }
                // Continues only when registration is already done, since waitForRegistration
                // returns false; otherwise onSharedPreferenceChanged picks up the SURVEY case
                // later.
                if(!ui.paused && (message == null || !waitForRegistration(message, reason)))
                {
                    // A notification or an earlier feedback prompt goes straight to the survey.
                    // Otherwise an alert reminder is shown once, or, when the phase has none, the
                    // survey is tried.
                    if(showSurveyFromNotification || promptedFeedback)
                    {
                        showTrialSurveyIfNeeded();
                    }
                    else if(trialUtils.hasAlertReminder(trialUtils.getCurrentPhase()))
                    {
                        launchFeedbackDialog(trialUtils.getCurrentPhase().getSurvey().getReminder());
                        promptedFeedback = true;
                    }
                    else
                    {
                        showTrialSurveyIfNeeded();
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);

        // Runs when the aoid key changes to a value other than -1, compared without regard to
        // case. It dismisses the progress dialog, runs the pending action, resets the wait state
        // and asks the presenter for the problem report check.
        if (key.equalsIgnoreCase("aoid") && moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID ){
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            if(pendingRegistrationReason == RegistrationReason.ACTIVATION_EMAIL){
                LOGGER.warn("WIZ: AOID changed: {}",  moboSharedPrefs.getLong(PrefKey.AOID));
                if(emailHelper == null){
                    emailHelper = new ActivationEmailDialog(moboSharedPrefs, this);
                }
                emailHelper.showActivationDialog();
            }
            else if(pendingRegistrationReason == RegistrationReason.SURVEY){
                showTrialSurveyIfNeeded();
            }
            waitingForRegistration = false;
            pendingRegistrationReason = RegistrationReason.NOT_WAITING;
            presenter.checkSetupWizardProblemReport();
        }else if(key.equalsIgnoreCase("mmc_client_disabled") && moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)){
                onMMCClientDisable();
            }

    }

    @Override
    public void onStateChanged(Context context, int dataFileVersion) {

        super.onStateChanged(context, dataFileVersion);

    }


    @Override
    public void onSurveyExit(boolean success) {
        // Removes the fragment and resets the survey state. On success the activity restarts with
        // its current intent, so onResume runs the whole chain again; on failure it only logs.
        if(surveyFragment !=null) {
            androidx.fragment.app.FragmentTransaction ft = Objects.requireNonNull(getSupportFragmentManager()).beginTransaction();
            ft.remove(surveyFragment);
            ft.commit();
        }
        surveyFragment = null;
        showingSurvey = false;
        if(success) {
            LOGGER.warn("Survey: UI completed closing web fragment");
            Intent intent = this.getIntent();
            finish();
            startActivity(intent);
        } else {
            LOGGER.warn("Survey: UI failed to load");
        }
    }


    public void setShowingFalse(){
        // setServerRegion, with this class's simple name and false, is called only when the wizard
        // config has steps and the wizard is completed.
        if(MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getSteps().size() > 0
                && MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(moboSharedPrefs)){
            serviceManagerState.setServerRegion(this.getClass().getSimpleName(), false);
        }
    }

    public void startCacheService() {
        // Starts the service the same way onResume does, but builds the intent from the activity
        // rather than the application context.
        ServiceStarter.startServiceCompat(this, new Intent(this, VpnCacheService.class), platformRestrictions, clientContext);
    }
    public void startSettingsActivity(){
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }

}
