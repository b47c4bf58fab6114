/*
 * Steps through setup stages described by a SetupWizardConfig. currentStepIndex tracks the
 * position, and finished step keys are recorded in the SETUP_WIZARD_STEPS_COMPLETED string set in
 * settings. resolveCurrentStep checks whether the step at the index is already satisfied; if so it
 * advances and calls itself again, until it reaches an unsatisfied step or runs past the end and
 * returns null. performStep carries out the current step's action, recording completion for most
 * actions and handing platform checks and prompts to the subclass's abstract methods. The
 * ActivationManager is built lazily, so host must be set before it is first used.
 */
package f.g.setup;

import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;

import app.alerts.DialogHost;
import app.alerts.ProgressDialogShowTask;
import app.util.StringUtils;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.cache.error.StateException;
import app.logging.LoggerProvider;
import app.account.match.ProxyService;
import app.setup.auth.ActivationManager;
import app.setup.auth.JsonUtils;
import f.g.q.cache.CacheStore;
import app.setup.model.ActivationListener;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.PreferenceReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A wizard for setting up the agent presentation on a cross platform basis.
 *
 */
public abstract class AbstractSetupWizard {
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(AbstractSetupWizard.class.getSimpleName());

  /**
   * The size of this map bounds currentStepIndex in resolveCurrentStep, while steps themselves are
   * fetched from config by index.
   */
  public final Map<String, SetupStepConfig> stepsByKey;
  public final SetupWizardConfig config;
  public final CacheStore licenseChecker;
  public final ProxyService billingClient;
  public final PreferenceReader activationInfo;
  public final AgentSettingsListener accountInfo;
  /**
   * Zero-based position. It only grows, through advanceStep.
   */
  public int currentStepIndex;
  public PreferencesApi settings;

  /**
   * Must hold an "activationLink" entry before performStep runs an ACTIVATION_LINK step.
   */
  public Map<String, InputField> inputFields;

  /**
   * Captured when the ActivationManager is first built. performStep also casts it to DialogHost
   * for activation input, so it must be that type there.
   */
  public ActivationListener host;

  public ActivationManager activationValidator;

  /**
   * Create the setup wizard.
   * @param wizardConfig the wizard config
   * @param settings key/value settings store
   * @param licenseChecker license service
   * @param billingClient billing service
   * @param activationInfo activation info sdk
   * @param accountInfo Create Account sdk
   */
  public AbstractSetupWizard(SetupWizardConfig wizardConfig, PreferencesApi settings, CacheStore licenseChecker, 
                             ProxyService billingClient, PreferenceReader activationInfo, AgentSettingsListener accountInfo) {
    this.config = wizardConfig;
    this.stepsByKey = wizardConfig.getSteps();
    this.settings = settings;
    this.licenseChecker = licenseChecker;
    this.billingClient = billingClient;
    this.activationInfo = activationInfo;
    this.accountInfo = accountInfo;

    currentStepIndex = 0;
    logger.warn("SetupWizard: first step: {}", currentStepIndex);
  }

  /**
   * Returns true user details are present in settings, false otherwise.
   * @param settings settings 
   * @return true if complete
   */
  public static boolean isUserInfoComplete(PreferencesApi settings) {
    // Both email and full name must be non-empty. A missing or empty email returns false without
    // reading the name.
    String email = settings.getString(PrefKey.USERS_EMAIL);
    if (email == null || email.length() <= 0) {
      return false;
    }

    String name = settings.getString(PrefKey.USERS_FULL_NAME);
    return name != null && name.length() > 0;
  }

  /**
   * Lazy load the auth manager.
   * @return the auth manager
   */
  public final ActivationManager getAuthManager() {
    // Built once. Later changes to settings or host are not passed to the existing manager.
    if (activationValidator == null) {
      activationValidator = new ActivationManager(settings, billingClient, licenseChecker, host, accountInfo);
    }
    return activationValidator;
  }

  /**
   * 
   * @return the current setup step.
   */
  public SetupStepConfig resolveCurrentStep() {
    // check if completed
    if (currentStepIndex > stepsByKey.size() - 1) {
      // An index past the last step means every step was passed. For example, with 3 steps, index
      // 3 exceeds 2 and the result is null.
      return null;
    }

    SetupStepConfig step = config.getStep(currentStepIndex);
    String key = config.getKey(currentStepIndex);
    boolean isComplete = false;
    // A step marked to display before the licensed UI is checked only once its key is recorded.
    // Otherwise isComplete stays false and the step is returned unchanged.
    if (!step.isDisplayBeforeLicensedUI() || isStepCompleted(key)) {
      // When managed activation is enabled with a value, every step other than ACTIVATION_LINK
      // skips its check and is marked complete in the else branch.
      if (SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK == step.getStepAction() || !ManagedConfigurationConfig.isEnabledAndHasActivationValue(activationInfo)) {
        // step actions are matched by their ordinal
        switch (step.getStepAction().ordinal()) {
          case 0: {
            // Ordinal 0 counts as done only if its key was already recorded.
            isComplete = isStepCompleted(key);
            break;
          }
          case 1: {
            // PROMPT_VPN
            try {
              // The VPN step needs both a live connection and a recorded key. A StateException
              // counts as not complete.
              isComplete = isVpnConnected() && isStepCompleted(key);
              if (isComplete) {
                logger.warn("SETUP_WIZARD_STEPS_COMPLETED: isStepComplete adding key={} for PROMPT_VPN", key);
                settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
              }
            } catch (StateException e) {
              isComplete = false;
            }
            break;
          }
          // Wi-Fi completion depends only on the subclass check, not on a recorded key. A pass
          // records the key.
          case 2: {
            // PROMPT_WIFI
            isComplete = isWifiConfigured();
            if (isComplete) {
              logger.warn("SETUP_WIZARD_STEPS_COMPLETED: isStepComplete adding key={} for PROMPT_WIFI", key);
              settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
            }
            break;
          }
          case 3: {
            // login step
            isComplete = isLoginComplete();
            break;
          }
          case 4: {
            // user details step
            isComplete = isUserInfoComplete(settings);
            break;
          }
          case 5: {
            // ACTIVATION_LINK
            ActivationManager manager = getAuthManager();
            boolean isActivationInputEmpty = StringUtils.isEmpty(manager.prefs.getString(PrefKey.ACTIVATION_INPUT));
            boolean isAuthManagerRegistered = manager.featureController.isSecured();
            logger.info("isStepComplete isActivationInputEmpty={} isAuthManagerRegistered={}", isActivationInputEmpty, isAuthManagerRegistered);
            // Activation counts as done only when no activation input is stored and the feature
            // controller reports it is secured.
            if (isActivationInputEmpty && isAuthManagerRegistered) {
              isComplete = true;
              logger.warn("SETUP_WIZARD_STEPS_COMPLETED: isStepComplete adding key={} for ACTIVATION_LINK", key);
              settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
            }
            break;
          }
          default: {
            // Any unrecognised ordinal never completes, so the wizard stops at that step.
            isComplete = false;
          }
        }
      } else {
        // activation is managed, mark the step completed
        settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
        isComplete = true;
      }
    }

    if (isComplete) {
      // Recursion skips over consecutive satisfied steps. For example, with steps A, B and C where
      // A and B are done, a call at index 0 ends at index 2 and returns C.
      advanceStep();
      step = resolveCurrentStep();
    }

    return step;
  }

  /**
   * Returns true when pending input
   * @param key the step key
   * @return true when pending input
   */
  public boolean isStepPending(String key) {
    // The step is pending if either lookup fails: the auth repository lacks the key, or
    // licenseChecker has no entry for a null key.
    boolean isAuthRepositoryReplyRequired = !getAuthManager().repository.containsKey(key);
    boolean isAppCenterReplyRequired = !licenseChecker.containsKey(null);
    return isAuthRepositoryReplyRequired || isAppCenterReplyRequired;
  }

  /**
   * Returns true when the whole wizard is completed.
   */
  public boolean isCompleted() {
    return config.isWizardCompleted(settings);
  }

  /**
   * Returns true when step is completed.
   * @param key step key
   * @return true when completed
   */
  public final boolean isStepCompleted(String key) {
    Set<String> completeStepsSet = settings.getStringSet(PrefKey.SETUP_WIZARD_STEPS_COMPLETED);
    // An empty set returns false before the lookup.
    return !completeStepsSet.isEmpty() && completeStepsSet.contains(key);
  }

  /**
   * Verify if the given step is completed yet, if not complete the step.
   */
  public void performStep(SetupStepConfig stepNumber, final ResultCallback<Boolean> resultCallback) {
    final SetupStepConfig.SetupWizardStepAction action = stepNumber.getStepAction();
    // The key comes from currentStepIndex, not from the passed step, so callers should pass the
    // step at the current index.
    String key = config.getKey(currentStepIndex);
    // Every action except PROMPT_VPN and ACTIVATION_LINK is recorded as complete before its prompt
    // runs, whatever the prompt's outcome.
    if (!SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.equals(action) && !SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK.equals(action)) {
      logger.warn("SETUP_WIZARD_STEPS_COMPLETED: performStep adding key={} for action={}", key, action);
      settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
    }
    // step actions are matched by their ordinal
    switch (stepNumber.getStepAction().ordinal()) {
      case 0: {
        // Only ordinal 0 advances the index here. The other cases leave advancing to a later
        // resolveCurrentStep call.
        advanceStep();
        resultCallback.callback(true);
        break;
      }
      case 1: {
        // PROMPT_VPN
        try {
          if (isVpnConnected()) {
            logger.warn("SETUP_WIZARD_STEPS_COMPLETED: performStep adding key={} for PROMPT_VPN", key);
            settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
            resultCallback.callback(true);
          } else {
            promptVpn(resultCallback);
          }
        } catch (StateException e) {
          // A failed VPN check is treated the same as not connected, so the user is prompted.
          promptVpn(resultCallback);
        }
        break;
      }
      case 2:
        // PROMPT_WIFI
        promptWifi(resultCallback);
        break;
      case 3: {
        promptLogin(resultCallback);
        break;
      }
      case 4: {
        promptUserDetails(resultCallback);
        break;
      }
      case 5: {
        // ACTIVATION_LINK
        if (inputFields == null) {
          throw new IllegalStateException("inputFields is NULL. Make sure to call setInputFields() before performStep() is called");
        }
        // With no "activationLink" entry, get returns null and getValue throws.
        String activationKey = inputFields.get("activationLink").getValue();
        if (StringUtils.isEmpty(activationKey)) {
          logger.warn("Auth: validateActivationInput() key from input field is empty");
          // Empty input still runs activation, using an empty field map.
          getAuthManager().doAuthActivation(new HashMap<String, InputField>(), true, resultCallback);
        } else {
          logger.warn("Auth: validateActivationInput() validating input form. Activation link={}", JsonUtils.redact(activationKey));
          DialogHost dialogHost = (DialogHost) host;
          // The progress dialog is posted to the UI thread before activation starts.
          dialogHost.activity.runOnUiThread(new ProgressDialogShowTask(dialogHost));
          getAuthManager().doAuthActivation(inputFields, true, resultCallback);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Move to the next step.
   */
  public void advanceStep() {
    // There is no bounds check. Past the end, resolveCurrentStep returns null.
    currentStepIndex++;
  }

  public abstract void promptUserDetails(ResultCallback<Boolean> r);

  public abstract boolean isLoginComplete();

  /**
   * Callers treat a thrown StateException as not connected.
   */
  public abstract boolean isVpnConnected() throws StateException;

  public abstract boolean isWifiConfigured();

  public abstract void promptLogin(ResultCallback<Boolean> r);

  public abstract void promptVpn(ResultCallback<Boolean> r);

  public abstract void promptWifi(ResultCallback<Boolean> r);

}
