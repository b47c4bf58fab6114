/*
 * Shows a trial-phase survey in a WebView. onCreateView injects dependencies, looks up the phase
 * named by the "phase_name" argument, installs a WebViewClient, configures the view, then loads
 * the survey URL and may show a reminder. The client reloads after errors up to three times before
 * reporting exit, and reports completion when a navigated URL matches the phase's completion URL.
 * exitListener is called without a null check, so it must be set before any survey event fires.
 */
package app.debug.stats;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

import f.g.q.client.ClientInfo;
import app.cache.error.WrappedException;
import app.di.AppContextHolder;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;
import app.prefs.TrialEventListener;
import app.prefs.TrialManager;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SurveyFragment extends Fragment {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(SurveyFragment.class.getSimpleName());

    public WebView surveyWebView;
    public TrialPhaseConfig phaseConfig;

    public Listener exitListener;
    /**
     * Counts reloads done after load errors. It only increases when a retry URL was built
     * successfully.
     */
    public int loadRetries = 0;

    @Inject
    public PreferencesApi stateStore;
    @Inject
    public ClientInfo remoteConfig;
    @Inject
    public TrialManager surveyHelper;
    @Inject
    public TrialEventListener reminderScheduler;

    public interface Listener {
        void onSurveyExit(boolean isComplete);
    }

    /**
     * Set to true once the completion URL is seen.
     */
    public boolean surveyComplete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.warn("Trial: webView onCreateView");

        // Injection must happen before surveyHelper is used to resolve the phase below.
        AppContextHolder
                .INSTANCE
                .awaitContext(requireActivity().getApplicationContext())
                .inject(this);

        // Inflate the layout containing a web view
        View v = inflater.inflate(LayoutRes.survey_fragment, container, false);
        // Arguments must be present. A missing bundle throws on the next line.
        Bundle bundle = getArguments();
        String phaseName = bundle.getString("phase_name");
        phaseConfig = surveyHelper.findPhaseByName(phaseName);


        surveyWebView = (WebView) v.findViewById(ViewIds.survey_web_view);
        surveyWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                LOG.warn("Survey: on page finished");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LOG.warn("Survey: on page started");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LOG.warn("Survey: onReceivedError: code: {},  url: {}", errorCode, failingUrl);
                // With a limit of 3, the first three errors reload (loadRetries goes 0 to 3) and
                // the fourth reports exit as not complete. A failed URL build does not use up a
                // retry.
                if (loadRetries < 3) {
                    try {
                        String url =  surveyHelper.buildSurveyUrl(phaseConfig.getSurvey().getUrl());
                        view.loadUrl(url);
                        loadRetries++;
                    } catch (WrappedException e) {
                        LOG.error("Invalid Survey URL", e);
                    }

                } else {
                    exitListener.onSurveyExit(false);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                LOG.warn("Survey: onReceivedHttpError: ");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LOG.warn("survey: shouldOverrideUrlLoading: {}", url);
                TrialPhaseConfig config = phaseConfig;
                // On the completion URL, the phase is marked completed and exit is reported as
                // complete. Both branches return false, so the WebView still loads the URL.
                if (surveyHelper.isSurveyCompleteUrl(config, url)) {
                    LOG.warn("survey: complete: {}", url);
                    surveyComplete = true;
                    surveyHelper.markSurveyCompleted(config);
                    exitListener.onSurveyExit(true);
                } else {
                    LOG.warn("survey: advancing to next survey page: {}", url);
                }

                return false; // let the WebView load the URL itself
            }
        });

        // Configuration runs after the client is set and before the first load.
        UIHelper.configureWebView(surveyWebView);

        try {
            String url = surveyHelper.buildSurveyUrl(phaseConfig.getSurvey().getUrl());
            surveyWebView.loadUrl(url);
            ReminderConfig reminder = phaseConfig.getSurvey().getReminder();
            // A reminder is shown immediately only when it exists and its start time is 0. A
            // missing reminder or a later start time shows nothing here.
            if (reminder != null && reminder.getStartAtMillis() == 0) {
                reminderScheduler.showSurvey(phaseConfig.getSurvey());
            }
        } catch (WrappedException e) {
            // If the URL is invalid, the view stays empty, no reminder is shown and no exit is
            // reported.
            LOG.error("Invalid Survey URL", e);
        }
        return v;
    }
}
