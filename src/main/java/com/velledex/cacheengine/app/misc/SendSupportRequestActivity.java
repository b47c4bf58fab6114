/*
 * Collects a name, email, description and extra details, then submits them either as a problem
 * report or, when the launching intent carries an "action" extra, as a CCPA request. onCreate
 * injects dependencies and picks the mode. It fills the fields from ProblemReportConfig defaults
 * and SharedPreferences, then wires the submit and cancel listeners. The report* fields hold what
 * the background ReportTask reads. ReportTask can zip debug logs, then either builds an
 * ACTION_COMMAND intent carrying the JSON report (when the network controller is STARTED) or
 * submits the report directly. The outcome goes through the shared ReportDialogState singleton,
 * which onResume also consults for pending results.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;

import app.alerts.AlertManager;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;
import app.datausage.stats.DataUsageStats;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.di.CacheStatsReport;
import app.di.DefaultDirectoryReaderFactory;
import app.di.ReportDialogState;
import app.cache.manager.NetworkStateController;
import app.ui.listeners.SendSupportRequestClickListener;
import app.ui.listeners.SupportRequestCancelListener;
import app.core.res.AnimationRes;
import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.dimens.ViewIds;
import f.g.q.j.session.SessionManager;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import app.json.JsonParser;
import app.cache.usage.CacheBackend;
import app.cache.usage.ProblemReportBackend;
import app.cache.manager.ProblemReportSender;
import app.cache.usage.ReportResult;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.forwarding.ProxyService;
import app.util.FormatHelper;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Sends a Problem Report
 *
 */
public class SendSupportRequestActivity extends Activity {

    /**
     * Besides logging, the debug level of this logger decides whether ReportTask writes the
     * cfStats.txt statistics file.
     */
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(SendSupportRequestActivity.class.getSimpleName());
    public Button submitButton;
    public Button cancelButton;
    public EditText nameEdit;
    public EditText emailEdit;
    public EditText descriptionEdit;
    public EditText moreInfoEdit;
    public TextView moreInfoView;
    public CheckBox attachExtraCheck;
    public SharedPreferences prefs;
    /**
     * Report values that ReportTask copies into ReportParams at send time; onCreate seeds them
     * from preferences and config defaults.
     */
    public String reportName = null;
    public String reportEmail = null;
    public String reportDescription = null;
    public String reportMoreInfo = null;
    public String pendingValue = null;
    /**
     * When true, ReportTask zips error logs into the report; a failed zip clears it, so later
     * sends from this activity go without attachments.
     */
    public boolean attachDebugFiles = true;
    /** When set, the more-info field must be filled before sending. */
    public boolean moreInfoRequired = false;
    @Inject public JsonParser serializer;
    @Inject public CacheBackend appState;
    @Inject public NetworkStateController networkMonitor;
    @Inject public ProxyService statsProvider;
    @Inject public ProblemReportBackend fileHelper;
    @Inject public ProblemReportSender reportService;
    @Inject public SessionManager accountProvider;
    @Inject public SessionProvider appInfoProvider;
    @Inject public DaoProvider deviceInfoProvider;
    @Inject public PreferencesApi settingsStore;

    /**
     * Appends title to first on a new line via FormatHelper.join; a null first yields just title,
     * so repeated calls starting from null build a newline-separated list.
     */
    public static String combineLines(SendSupportRequestActivity me, String first, String title) {
        if (first != null) {
            first = FormatHelper.join(first, "\n", title);
        } else {
            first = title;
        }
        return first;
    }

    /**
     * Cleared in onCreate when the intent has an "action" extra, switching the screen, progress
     * message, log text and moreInfo to the CCPA variants.
     */
    public boolean isProblemReport = true;
    /**
     * Created by each ReportTask constructor, shown in onPreExecute and dismissed in
     * onPostExecute, so a task must be constructed before it is executed.
     */
    public ProgressDialog progressDialog = null;

    /**
     * finish and onBackPressed both apply the same slide transition, so either way of leaving
     * animates alike.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AnimationRes.slide_left_in, AnimationRes.slide_right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(AnimationRes.slide_left_in, AnimationRes.slide_right_out);
    }

    /**
     * Runs the send off the UI thread; doInBackground returns a ReportResult (possibly null) that
     * onPostExecute hands to ReportDialogState.
     */
    public class ReportTask extends AsyncTask<String, Void, ReportResult> {

        public final Activity hostActivity;

        public ReportTask(Activity hostActivity) {
            this.hostActivity = hostActivity;
            // Replaces the outer progressDialog, so only the most recently constructed task's
            // dialog is referenced by the activity.
            progressDialog = new ProgressDialog(hostActivity);
        }

        @Override
        public ReportResult doInBackground(String... params) {
            // Snapshot of the activity's current report fields; later edits to those fields do not
            // affect this params object.
            ProblemReportSender.ReportParams reportParams = new ProblemReportSender.ReportParams();
            reportParams.username = SendSupportRequestActivity.this.reportName;
            reportParams.email = SendSupportRequestActivity.this.reportEmail;
            reportParams.description = SendSupportRequestActivity.this.reportDescription;
            reportParams.moreInfo = SendSupportRequestActivity.this.reportMoreInfo;
            // CCPA requests replace moreInfo with fixed text whatever the field held.
            if (!isProblemReport) {
                reportParams.moreInfo = "CCPA Request moreinfo";
            }

            ReportResult reportResult = null;

            if (attachDebugFiles) {
                AccountManager priReq = null;
                PreferencesManager prefMgr = null;
                // Either lookup may throw IllegalStateException; whichever manager was not
                // obtained stays null and is passed that way to CacheStatsReport.
                try {
                    priReq = accountProvider.getAccountManager();
                    prefMgr = accountProvider.getPreferencesManager();
                } catch (IllegalStateException ex) {
                    // continue without account details
                }

                // The statistics file is written to the logs folder under the user directory only
                // with debug logging on, and always before the error-log zip is created.
                if (LOGGER.isDebugEnabled()) {
                    final CacheStatsReport statsBuilder = new CacheStatsReport(deviceInfoProvider.getHeaderDao(),
                            deviceInfoProvider.getFileDao(), deviceInfoProvider.getBodyDao(), deviceInfoProvider.getAccountDao(),
                            deviceInfoProvider.getCookieDao(), appInfoProvider.getSession(), deviceInfoProvider.getRequestDao(),
                            prefMgr, priReq, new DefaultDirectoryReaderFactory(), settingsStore, SendSupportRequestActivity.this, appState);
                    File dir = new File(AppPaths.USER_DIR.getPath() + "/logs");
                    final java.util.List<String> statistics = statsBuilder.buildStatsReport(SendSupportRequestActivity.this, statsProvider, LOGGER);
                    DataUsageStats.writeReport(dir, "cfStats.txt", statistics, LOGGER);

                }

                // A null return means the zip could not be built; the report then goes out without
                // errorZip and attachDebugFiles is cleared.
                File zipError = ProblemReportSender.zipErrorLogsDefault(accountProvider, fileHelper, settingsStore);
                if (zipError == null) {
                    LOGGER.error("Error creating Problem Report Zip File!");
                    if (isProblemReport) {
                        LOGGER.error("Error creating Problem Report Zip File!");
                        AlertManager.showErrorDialogWithResId(hostActivity, "Creating Problem Report Zip File", "Unable to attach debugging files.",
                                android.R.string.ok, false);
                        attachDebugFiles = false;
                    }
                    attachDebugFiles = false;
                } else {
                    reportParams.errorZip = zipError;
                }
            }
            // When the controller reports STARTED, the params are serialized to JSON and put in a
            // command intent, and the result is ASYNC because the outcome is not known here;
            // otherwise the report is submitted synchronously in this background thread.
            if (networkMonitor.getConnectionState() == ServiceState2.STARTED) {
                Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                        .putExtra("command", 512)
                        .putExtra("int", 1)
                        .putExtra("string", serializer.toJson(reportParams));
                f.e.a.d.d.o.r.b.v0(SendSupportRequestActivity.this.getApplicationContext(), intent);
                reportResult = ReportResult.ASYNC;
            } else {
                try {
                    // Any Throwable from the submit is logged with mode-specific text and leaves
                    // reportResult null.
                    reportResult = ProblemReportSender.submitReport(reportParams, null, reportService, settingsStore, null, null, true, null);
                } catch (Throwable x) {
                    if (isProblemReport) {
                        LOGGER.error("Error sending problem report", x);
                    } else {
                        LOGGER.error("Error sending CCPA request", x);
                    }
                }
            }

            // Null here means the direct submit threw; ASYNC means the intent path was taken.
            return reportResult;
        }

        @Override
        public void onPostExecute(ReportResult reportResult) {
            // The dialog is dismissed before the result is shown so the result dialog is not
            // hidden behind it.
            progressDialog.dismiss();
            ReportDialogState dialogState = ReportDialogState.INSTANCE;

            // The result is shown for every outcome, including null.
            dialogState.showResult(hostActivity, reportResult, true);
            // Only ASYNC changes the shared status, to INPROGRESS, under the singleton's monitor;
            // SUCCESS and other results leave it as showResult set it.
            if (reportResult == ReportResult.SUCCESS || reportResult == ReportResult.ASYNC) {
                if (reportResult == ReportResult.ASYNC) {
                    synchronized (dialogState) {
                        dialogState.status = ReportResult.INPROGRESS;
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Show progress dialog");
            }
            if (isProblemReport) {
                progressDialog.setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.sendingProblemReport.name()));
            } else {
                progressDialog.setMessage(getString(StringResources.ccpa_sending));
            }
            progressDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The shared dialog state's localized flag is set per launch: true for problem reports,
        // false for CCPA requests.
        ReportDialogState dialogState = ReportDialogState.INSTANCE;

        // super.onCreate runs first, then the component injects the @Inject fields that ReportTask
        // and onResume depend on.
        super.onCreate(savedInstanceState);

        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext())
                .getComponent())
                .injectSupportRequestActivity(this);

        setContentView(LayoutRes.activity_support_request);


        // Any touch on the root layout hides the soft keyboard for the focused view; returning
        // false lets the event continue to other handlers.
        findViewById(ViewIds.SuportRequestLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final Activity root = SendSupportRequestActivity.this;
                InputMethodManager inputManager = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (root.getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(root.getCurrentFocus().getWindowToken(), 0);
                }
                return false;
            }
        });

        // An "action" extra selects CCPA mode; without extras, or without that key, the screen
        // stays a problem report.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && getIntent().getExtras().getString("action") != null) {
            LOGGER.warn("PR: extra action: {}", getIntent().getExtras().getString("action"));
            isProblemReport = false;
            dialogState.localized = false;
        }
        else {
            dialogState.localized = true;
        }

        submitButton = (Button) findViewById(ViewIds.btnSubmit);
        cancelButton = (Button) findViewById(ViewIds.btnCancel);
        nameEdit = (EditText) findViewById(ViewIds.editName);
        emailEdit = (EditText) findViewById(ViewIds.editEmail);
        descriptionEdit = (EditText) findViewById(ViewIds.editDescription);
        moreInfoView = (TextView) findViewById(ViewIds.viewMoreInfo);
        moreInfoEdit = (EditText) findViewById(ViewIds.editMoreInfo);
        attachExtraCheck = (CheckBox) findViewById(ViewIds.chkAttachExtra);

        TextView nameLabel = (TextView) findViewById(ViewIds.viewName);
        TextView emailLabel = (TextView) findViewById(ViewIds.viewEmail);
        TextView descriptionLabel = (TextView) findViewById(ViewIds.viewDescription);

        // Last used name and email live in the private "MoboPrefs" file under problemRptName and
        // problemRptEmail.
        prefs = SendSupportRequestActivity.this.getSharedPreferences("MoboPrefs", Context.MODE_PRIVATE);

        reportName = prefs.getString("problemRptName", null);
        reportEmail = prefs.getString("problemRptEmail", null);

        //get customizable strings
        FormatHelper.setLabelText(LocalizedTextConfig.CustomizableStrings.nameFieldLabel, nameLabel);
        FormatHelper.setLabelText(LocalizedTextConfig.CustomizableStrings.emailLabel, emailLabel);
        FormatHelper.setLabelText(LocalizedTextConfig.CustomizableStrings.descriptionLabel, descriptionLabel);
        FormatHelper.setLabelText(LocalizedTextConfig.CustomizableStrings.moreInfoLabel, moreInfoView);

        submitButton.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.btnSubmit.name()));
        attachExtraCheck.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.chkAttachExtra.name()));

        // For each field, a present config supplies the default value and shows or hides both the
        // field and its label. For name and email a null default falls back to the stored
        // preference. For example, with a null name default and a stored name "x", reportName ends
        // up "x".
        if (isProblemReport) {
            ProblemReportConfig problemReportConfig = MoboConfigInstance.get().getGlobal().getProblemReportConfig();
            ProblemReportConfig.ProblemReportFieldConfig nameReportConfig = problemReportConfig.getNameField();
            if (nameReportConfig != null) {
                reportName = nameReportConfig.getDefaultValue();
                nameEdit.setVisibility(nameReportConfig.isShow() ? View.VISIBLE : View.GONE);
                findViewById(ViewIds.viewName).setVisibility(nameReportConfig.isShow() ? View.VISIBLE : View.GONE);
            }
            //if no default value from config then get the value from shared pref
            if (reportName == null) {
                reportName = prefs.getString("problemRptName", null);
            }

            ProblemReportConfig.ProblemReportFieldConfig emailReportConfig = problemReportConfig.getEmailField();
            if (emailReportConfig != null) {
                reportEmail = emailReportConfig.getDefaultValue();
                emailEdit.setVisibility(emailReportConfig.isShow() ? View.VISIBLE : View.GONE);
                findViewById(ViewIds.viewEmail).setVisibility(emailReportConfig.isShow() ? View.VISIBLE : View.GONE);
            }
            //if no default value from config then get the value from shared pref
            if (reportEmail == null) {
                reportEmail = prefs.getString("problemRptEmail", null);
            }

            ProblemReportConfig.ProblemReportFieldConfig descriptionReportConfig = problemReportConfig.getDescriptionField();
            if (descriptionReportConfig != null) {
                // Description and more-info take the config default as is; a null default leaves
                // the field empty with a configurable hint.
                reportDescription = descriptionReportConfig.getDefaultValue();
                descriptionEdit.setVisibility(descriptionReportConfig.isShow() ? View.VISIBLE : View.GONE);
                findViewById(ViewIds.viewDescription).setVisibility(descriptionReportConfig.isShow() ? View.VISIBLE : View.GONE);
            }

            ProblemReportConfig.ProblemReportFieldConfig bodyReportConfig = problemReportConfig.getBodyField();
            if (bodyReportConfig != null) {
                reportMoreInfo = bodyReportConfig.getDefaultValue();
                moreInfoEdit.setVisibility(bodyReportConfig.isShow() ? View.VISIBLE : View.GONE);
                moreInfoView.setVisibility(bodyReportConfig.isShow() ? View.VISIBLE : View.GONE);
            }

            if (reportDescription != null) {
                descriptionEdit.setText(reportDescription);
            } else {
                descriptionEdit.setHint(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.hintProblemDesc.name()));
            }

            if (reportMoreInfo != null) {
                moreInfoEdit.setText(reportMoreInfo);
            } else {
                moreInfoEdit.setHint(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.hintProblemMoreInfo.name()));
            }
        } else {
            // CCPA mode hides the more-info label and field. It prefills and locks the description
            // when the intent supplies one, and forces the attach checkbox checked and hidden.
            setTitle(getString(StringResources.ccpa_request_toolbar_title));
            moreInfoView.setVisibility(View.GONE);
            // Extras are non-null here because this branch runs only after an "action" extra was
            // found.
            String description = getIntent().getExtras().getString("description");
            moreInfoEdit.setVisibility(View.GONE);

            // An empty or missing description leaves the field editable.
            if (description != null && !description.isEmpty()) {
                descriptionEdit.setText(description);
                descriptionEdit.setEnabled(false);
                descriptionEdit.setTextColor(Color.BLACK);
            }
            moreInfoEdit.setVisibility(View.INVISIBLE);

            attachExtraCheck = (CheckBox) findViewById(ViewIds.chkAttachExtra);
            attachExtraCheck.setChecked(true);
            attachExtraCheck.setVisibility(View.GONE);
        }

        // In both modes name and email show the resolved value, or a configurable hint when it is
        // null.
        if (reportName != null) {
            nameEdit.setText(reportName);
        } else {
            nameEdit.setHint(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.hintProblemName.name()));
        }

        if (reportEmail != null) {
            emailEdit.setText(reportEmail);
        } else {
            emailEdit.setHint(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.hintProblemEmail.name()));
        }

        // The listeners receive this activity and therefore act on its fields and state.
        submitButton.setOnClickListener(new SendSupportRequestClickListener(SendSupportRequestActivity.this));

        cancelButton.setOnClickListener(new SupportRequestCancelListener(SendSupportRequestActivity.this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each time the screen returns to the foreground, the shared dialog state checks for pending
     * results using the settings store.
     */
    @Override
    public void onResume() {
        super.onResume();
        ReportDialogState dialogState = ReportDialogState.INSTANCE;
        dialogState.checkPending(this, settingsStore);
    }
}
