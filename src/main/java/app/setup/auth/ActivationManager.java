/*
 * Runs one activation attempt at a time. doAuthActivation stores the entered fields in the
 * repository, then waits for one of three outcomes: the callback given to
 * featureController.disconnect (success), the callback given to requestPublicIp (failure), or a
 * scheduled validation timeout. The isActivating flag is set on entry, and each outcome method
 * clears it with compareAndSet, so only the first outcome to arrive runs and later ones just log.
 * Both outcome methods cancel the timeout, dismiss the progress dialog on the UI thread, update
 * settings.setRegistered and report to the caller's callback. Two static helpers pass the
 * setup-wizard step key to preferences.
 */
package app.setup.auth;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.account.match.ProxyService;
import app.alerts.AlertDialogTask;
import app.alerts.DialogHost;
import app.alerts.ProgressDialogDismissTask;
import app.cache.error.SilentException;
import app.cache.error.WrappedException;
import app.cache.usage.AgentSettingsListener;
import app.logging.LoggerProvider;
import app.prefs.Marked;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.TaskScheduler;
import app.setup.model.ActivationListener;
import app.setup.model.DialogConfig;
import f.g.q.cache.CacheStore;
import f.g.setup.InputField;
import app.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class ActivationManager {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ActivationManager.class.getSimpleName());

    /**
     * When non-null this must be a DialogHost, because both outcome methods cast it to reach its
     * activity and UI thread.
     */
    public final ActivationListener view;
    public final PreferencesApi prefs;
    public final ProxyService featureController;
    public final CacheStore repository;
    /**
     * Set in doAuthActivation only after the repository write succeeds, so a failure from
     * putEntries logs a duration measured from the previous attempt's start, or from the epoch on
     * the first attempt.
     */
    public long activationStartTime;
    /**
     * Handle of the pending validation timeout, or null when none is scheduled; cancelTimeout
     * casts it to TaskScheduler.ScheduledTaskHandle.
     */
    public Marked.Handle timeoutTask;
    /**
     * True from the moment doAuthActivation claims it until the first success or failure outcome
     * resets it, which is what limits the manager to one attempt and one outcome at a time.
     */
    public AtomicBoolean isActivating = new AtomicBoolean(false);
    public final AgentSettingsListener settings;

    public ActivationManager(PreferencesApi prefs,
                             ProxyService featureController,
                             CacheStore repository,
                             ActivationListener view,
                             AgentSettingsListener settings) {
        this.prefs = prefs;
        this.featureController = featureController;
        this.repository = repository;
        this.view = view;
        this.settings = settings;
    }

    /**
     * Looks up the wizard step key from the global config and writes it under
     * SETUP_WIZARD_STEPS_COMPLETED; with no key configured nothing is written and only a warning
     * is logged.
     */
    public static void addActivationLinkStep(PreferencesApi prefs) {
        String key = MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getKeyForStepWithActivationLink();
        if (key != null) {
            LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: addActivationLinkStepToCompletedSteps adding ACTIVATION_LINK key={}", key);
            prefs.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
        } else {
            LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: " + "addActivationLinkStepToCompletedSteps " + "could not add ACTIVATION_LINK " + "without a key.");
        }
    }

    /**
     * Passes the same config key to prefs.isValidString under SETUP_WIZARD_STEPS_COMPLETED; any
     * exception from the config lookup or that call is logged and swallowed, so callers never see
     * a failure.
     */
    public static void removeActivationLinkStep(PreferencesApi prefs) {
        try {
            String key = MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getKeyForStepWithActivationLink();
            if (key != null) {
                LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: removeActivationLinkStepFromCompletedSteps removing ACTIVATION_LINK key={}", key);
                prefs.isValidString(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
            } else {
                LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: " + "removeActivationLinkStepFromCompletedSteps " + "could not remove ACTIVATION_LINK " + "without a key.");
            }
        } catch (Exception e) {
            LOG.error("SETUP_WIZARD_STEPS_COMPLETED: " + "removeActivationLinkStepFromCompletedSteps " + "error removing ACTIVATION_LINK.", e);
        }
    }

    public final void cancelTimeout() {
        if (timeoutTask != null) {
            LOG.warn("Auth: cancelling timeoutTask");
            ((TaskScheduler.ScheduledTaskHandle) timeoutTask).cancel();
            // Clearing the handle makes a second call a no-op, which matters because both outcome
            // paths call this.
            timeoutTask = null;
        }
    }

    /**
     * Starts an attempt only if none is running; fields go to the repository first, and a failure
     * there ends the attempt at once through failActivation, clearing the stored input only when
     * auto-reconnect is off.
     */
    public void doAuthActivation(
            final Map<String, InputField> fields,
            final boolean isAutoReconnectEnabled,
            final ResultCallback<Boolean> callback) {
        LOG.warn("Auth: doAuthActivation() isActivating={}", isActivating.get());
        if (isActivating.compareAndSet(false, true)) {

            try {
                repository.putEntries(fields);
            } catch (SilentException exception) {
                // The exception's own message becomes the dialog text; an empty one falls back to
                // the default invalid-input message in onActivationFailed.
                failActivation(exception.getMessage(), isAutoReconnectEnabled, !isAutoReconnectEnabled, callback);
                return;
            } catch (MalformedURLException | WrappedException | UnsupportedEncodingException e) {
                // Malformed links, encoding problems and wrapped errors all map to the localized
                // invalid-link message.
                String errorMessage = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationDeepLinkUrlInvalid.name());
                failActivation(errorMessage, isAutoReconnectEnabled, !isAutoReconnectEnabled, callback);
                return;
            } catch (Exception exception) {
                // A null message makes onActivationFailed use its default invalid-input text.
                failActivation(null, isAutoReconnectEnabled, !isAutoReconnectEnabled, callback);
                return;
            }

            // Both callbacks are registered before the timeout exists; whichever of success,
            // failure or timeout fires first wins the compareAndSet in its outcome method.
            featureController.disconnect(new ResultCallback<Void>() {
                @Override public void callback(Void result) {
                    onActivationSuccess(callback);
                }
            });
            featureController.requestPublicIp(new ResultCallback<String>() {
                @Override public void callback(String result) {
                    // This path always clears the stored input and repository, unlike the early
                    // failures above, and uses the callback's string as the message.
                    failActivation(result, isAutoReconnectEnabled, true, callback);
                }
            });
            activationStartTime = System.currentTimeMillis();
            featureController.setAutoReconnect(isAutoReconnectEnabled);
            // Validation timeout: service-provided duration plus 10 seconds
            final int timeoutMillis = featureController.getState() + 10 * 1000;

            // For example, if getState returns 20000 the timeout runs after 30000 ms; the sum is
            // an int of milliseconds.
            timeoutTask = TaskScheduler.INSTANCE.scheduleTask(new Runnable() {
                @Override public void run() {
                    // If isSecured reports true when the timeout fires, nothing happens and the
                    // attempt stays open until one of the callbacks arrives.
                    boolean isAuthManagerRegistered = featureController.isSecured();
                    LOG.error("Auth: doAuthActivation() Validation timeout isAuthManagerRegistered={} duration={}",
                            isAuthManagerRegistered, timeoutMillis);
                    if (!isAuthManagerRegistered) {
                        String errorTitle = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationFailed.name());
                        String errorMessage = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationConnectionFailed.name());
                        onActivationFailed(errorTitle, errorMessage, isAutoReconnectEnabled, true, callback);
                    }
                }
            }, timeoutMillis, 0L);
        } else {
            // A call made while an attempt is running is ignored, and its callback is never
            // invoked.
            LOG.warn("Auth: doAuthActivation() unexpected value in isActivating.");
        }
    }

    void onActivationSuccess(ResultCallback<Boolean> callback) {
        long duration = System.currentTimeMillis() - activationStartTime;
        LOG.warn("Auth: onActivationSuccess() activation success isActivating={} duration={}", isActivating.get(), duration);

        // Only the first outcome resets the flag; a success arriving after a failure or timeout
        // just logs below.
        if (isActivating.compareAndSet(true, false)) {
            cancelTimeout();

            // Clear activation input field after single use
            LOG.warn("ACTIVATION_INPUT: clearing pref");
            prefs.setString(PrefKey.ACTIVATION_INPUT, null);

            // Marks the activation-link wizard step as completed through the static helper.
            addActivationLinkStep(prefs);

            if (view != null) {
                ((DialogHost) view).activity.runOnUiThread(new ProgressDialogDismissTask((DialogHost) view));
            }
            // Registered state is set before the caller hears true.
            settings.setRegistered(true);
            if (callback != null) {
                callback.callback(true);
            }
        } else {
            LOG.warn("Auth: onActivationSuccess() unexpected value in isActivating.");
        }
    }

    /**
     * Failure without a title, so onActivationFailed falls back to the default invalid-input
     * title.
     */
    public void failActivation(final String message,
                               final boolean isAutoReconnectEnabled,
                               final boolean clearActivation,
                               final ResultCallback<Boolean> callback) {
        onActivationFailed(null, message, isAutoReconnectEnabled, clearActivation, callback);
    }

    public void onActivationFailed(
            final String title,
            final String message,
            final boolean isAutoReconnectEnabled,
            final boolean shouldClearActivation,
            final ResultCallback<Boolean> callback){

        long duration = System.currentTimeMillis() - activationStartTime;

        LOG.warn("Auth: onActivationFailed() activation not successful. isActivating={}, shouldClearActivation={}, Optional errorMsg={} duration={}",
                isActivating.get(), shouldClearActivation, message, duration);

        // Same first-outcome-wins rule as onActivationSuccess; a failure arriving after success is
        // only logged.
        if (isActivating.compareAndSet(true, false)) {

            cancelTimeout();
            // When false, the stored input and the repository entries are kept.
            if (shouldClearActivation) {

                LOG.warn("ACTIVATION_INPUT: clearing pref");
                prefs.setString(PrefKey.ACTIVATION_INPUT, null);

                // Clear auth repo after activation fails
                repository.clear();
            }
            if (view != null) {
                ((DialogHost) view).activity.runOnUiThread(new ProgressDialogDismissTask((DialogHost) view));
                // An alert is shown only when the version is marked supported and auto-reconnect
                // is on; otherwise the user sees just the progress dialog close.
                boolean isSupported = prefs.getBoolean(PrefKey.IS_SUPPORTED_VERSION);
                if (isSupported && isAutoReconnectEnabled) {
                    // A null title takes the default, while the message falls back when empty as
                    // well as when null, so a SilentException with an empty message still gets the
                    // default text.
                    String errorTitle =
                            (title != null) ? title : LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInputInvalid.name());
                    String errorMessage =
                            StringUtils.isEmpty(message) ? LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInputInvalidMessage.name()) : message;
                    DialogHost host = (DialogHost) this.view;
                    DialogConfig dialogConfig = new DialogConfig(errorTitle,
                            errorMessage,
                            LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
                            null,
                            null,
                            null);
                    host.activity.runOnUiThread(new AlertDialogTask(host, dialogConfig));
                }
            }
            // Success sets registered to true and failure sets it to false. The callback gets
            // false.
            settings.setRegistered(false);
            // The callback is optional; with a null callback only the registered state changes.
            if (callback != null) {
                callback.callback(false);
            }
        } else {
            LOG.warn("Auth: onActivationFailed() unexpected value in isActivating.");
        }
    }
}
