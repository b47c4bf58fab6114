/*
 * Runs a setup wizard whose steps come from the global SetupWizardConfig, drawing one step at a
 * time or skipping straight to the main screen. onCreate builds a SetupWizardController, asks
 * shouldShowWizard whether any step is needed, and only then binds views and registers a Wi-Fi
 * receiver and preference listeners. onResume calls displayCurrentStep, which either finishes
 * setup or renders the controller's current step through displayStepOnThread. The step button
 * calls performStep on the controller, and its callback shows the next step or calls
 * setupComplete. setupComplete ends in launchMainUI, which may detour to the PROMPT_VPN step
 * before starting the main activity and finishing this one.
 */
package com.velledex.cacheengine.vpn;

import app.mvp.ToolbarView;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.manager.ManagedConfigBroadcastReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupInputConfig;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.WifiBondingConfig;

import f.g.setup.AbstractSetupWizard;
import f.g.setup.InputField;
import app.setup.auth.ActivationManager;
import app.setup.auth.JsonUtils;
import app.account.match.ProxyService;
import f.g.q.client.ClientInfo;
import f.g.q.cache.CacheStore;
import f.g.q.cache.NullCacheStore;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.cache.error.StateException;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.alerts.DialogHost;
import app.di.AppContextHolder;
import app.di.ProxyController;
import app.welviza.WelviZaScreen;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.di.component.DefaultObjectCache;
import app.di.component.InputFieldView;
import app.di.component.OpenLanriLixService;
import app.di.component.SetupWizardController;
import app.di.component.SetupWizardListener;
import app.ui.tint.RadioPreferenceFragment;
import app.ui.tint.ThemeColors;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.PreferenceReader;
import app.cache.usage.ResponseHandler;
import app.dimens.Dimens;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.util.StringUtils;
import app.sps.auth.SpsAuthApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Setup wizard implementation to handle a wizard that can be defined from configuration.
 * <p/>
 * Broadly, this implementation reads the setup wizard definition from MoboConfig, and renders the UI
 * accordingly.
 *
 * @see SetupWizardConfig
 */
public class VpnSetupWizardActivity extends BaseToolbarActivity<ToolbarView, DefaultObjectCache>
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Logger named by the simple class name; the wizard's step trace is written at warn level with
     * a WIZ prefix so it can be followed through one run.
     */
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory
            .getLogger(VpnSetupWizardActivity.class.getSimpleName());

    /**
     * View fields from here down are bound by findViewById in onCreate only when the wizard is
     * shown; on the early-exit path through setupComplete they stay null. This one receives the
     * RadioPreferenceFragment for BOND_SETTING and SAFEWEB_SETTING steps.
     */
    public LinearLayout preferences;

    public View root;

    public TextView title;

    public TextView subtitle;

    public Button button;

    public ImageView icon;

    /**
     * The arrow and its circular background are always shown or hidden together by
     * setScrollDownArrowVisible.
     */
    public ImageView downScrollArrow;

    public ImageView downScrollArrowBackground;

    public ScrollView scrollView;

    public AppBarLayout appBarLayout;

    public TextView description;

    /**
     * Spacer between subtitle and description, reset to GONE on every render and shown only when
     * both texts are non-empty.
     */
    public View subtitleDescVertMarginView;

    /**
     * Underlined text shown only when the step has cancel text; clicking it opens one of the
     * confirmation dialogs in cancelTextClicked.
     */
    public TextView cancelText;

    /**
     * The injected fields are filled by the inject(this) call in onCreate, which runs before any
     * of them is first used.
     */
    @Inject
    public PreferencesApi moboSharedPrefs;

    @Inject
    public ProxyService authManager;

    @Inject
    public SpsAuthApi spsClientState;

    @Inject
    public NetworkStateController serviceManagerState;

    @Inject
    public ClientInfo clientContext;

    @Inject
    public PreferenceReader managedConfiguration;

    @Inject
    public ProxyController featureManager;

    @Inject
    public ProxyControlBase uiHelper;

    @Inject
    public AgentSettingsListener protectionStatusChangeListener;

    @Inject
    public ResponseHandler eventBus;

    /**
     * Created in onCreate and handed to the controller as its host.
     */
    private DialogHost dialogDisplayer;

    /**
     * Controller that owns the step order and state; every render, button click and cancel action
     * goes through it.
     */
    private SetupWizardController setupWizard;

    /**
     * Container rebuilt from scratch on each render of an INPUT_FIELD step.
     */
    public LinearLayout inputForm;

    /**
     * Set by launchMainUI just before it starts the main activity, so onResume does not launch it
     * a second time.
     */
    private boolean isMainUILaunched = false;

    private BroadcastReceiver wifiReceiver;

    /**
     * Set when an INPUT_FIELD step fails and is redisplayed, which stops that redisplay from
     * submitting the form again on its own; displayStepOnThread clears it at the end of every
     * render.
     */
    private boolean stepFailed = false;

    /**
     * Keyed by "activationLink", "firstName" and "lastName". Cleared and refilled on each render,
     * handed to the controller when an ACTIVATION_LINK step is submitted, and read by
     * setNameFieldsVisible.
     */
    private final Map<String, InputField> inputFields = new HashMap<String, InputField>();

    /**
     * Returns the handler for deep-link requests that might contain SPS Activation parameters.
     *
     * @return DeeplinkHandler; a "do nothing" implementation if none is available.
     */
    public CacheStore getDeeplinkHandler() {
        // If the lookup throws WrappedException, a NullCacheStore is returned instead, so the
        // failure does not reach onCreate.
        try {
            return f.e.a.d.d.o.r.b.O(spsClientState);
        } catch (WrappedException ex) {
            // return a default implementation in case no deep-link support is available
            return new NullCacheStore();
        }
    }

    /**
     * Does nothing; colours are applied per step in displayStepOnThread from the step config or
     * the branding config.
     */
    @Override
    public void setBackgroundColor(String hexColor) {
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.setup_wizard;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Injection has to come right after super.onCreate, because the controller built below
        // takes the injected fields as arguments.
        super.onCreate(savedInstanceState);

        AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);

        SetupWizardConfig setupWizardConfig = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        CacheStore deeplinkHandler = getDeeplinkHandler();
        dialogDisplayer = new DialogHost(this);
        setupWizard = new SetupWizardController(setupWizardConfig, getApplicationContext(), moboSharedPrefs,
                eventBus, serviceManagerState, featureManager, authManager, deeplinkHandler, managedConfiguration, protectionStatusChangeListener);
        // The host is set after construction, so the controller does not have it while its
        // constructor runs.
        setupWizard.host = dialogDisplayer;

        // Early exit: no view is bound and no receiver or listener is registered. onDestroy's try
        // block still runs its unregistration.
        if (shouldShowWizard(getApplicationContext(), serviceManagerState, moboSharedPrefs) == false) {
            LOGGER.warn("WIZ: already enabled, just launch activity");
            setupComplete();
            return;
        }

        LOGGER.warn("WIZ: should show wizard");

        this.appBarLayout = findViewById(ViewIds.appbar_layout);

        root = findViewById(ViewIds.root);
        this.appBarLayout = findViewById(ViewIds.appbar_layout);
        title = findViewById(ViewIds.setup_title);
        subtitle = findViewById(ViewIds.setup_subtitle);
        button = findViewById(ViewIds.setup_button);
        description = findViewById(ViewIds.setup_description);
        subtitleDescVertMarginView = findViewById(ViewIds.setup_subtitle_desc_vert_margin);
        cancelText = findViewById(ViewIds.setup_cancel_text);
        icon = findViewById(ViewIds.setup_icon);
        scrollView = findViewById(ViewIds.scroll_view);
        downScrollArrow = findViewById(ViewIds.scroll_down_arrow);
        downScrollArrowBackground = findViewById(ViewIds.scroll_down_arrow_background_circle);
        inputForm = findViewById(ViewIds.input_form);
        preferences = findViewById(ViewIds.setup_preferences);

        // register a receiver for wifi state change
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Forwards only the fully enabled and fully disabled states; enabling, disabling and
        // unknown are ignored. A missing extra reads as WIFI_STATE_UNKNOWN.
        this.wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context contex, Intent intent) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    LOGGER.warn("WIZ: WIFI state enabled");
                    setupWizard.onWifiStateChanged(true);
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    setupWizard.onWifiStateChanged(false);
                }
            }
        };
        // Unregistered in onDestroy through safeUnregisterReceiver.
        this.registerReceiver(this.wifiReceiver, intentFilter);

        // listening for preference change
        setupWizard.prefs.register(setupWizard.stepHandler);
        android.preference.PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        final Toolbar toolbar = findViewById(ViewIds.toolbar);
        ImageView logo_image = findViewById(ViewIds.logo_image);
        setSupportActionBar(toolbar);

        // The title is cleared so the toolbar shows only the logo image.
        getSupportActionBar().setTitle(null);

        // A result of -100 hides the toolbar; any other value is used directly as the logo's image
        // resource.
        if (WelviZaScreen.getContrastTextColor(clientContext) == -100) {
            toolbar.setVisibility(View.GONE);
        } else {
            logo_image.setImageResource(WelviZaScreen.getContrastTextColor(clientContext));
        }

        customiseUI();

        // Scrolls 500 pixels down per tap; the scroll listener below then hides the arrow once the
        // end of the content is reached.
        downScrollArrowBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scrollView == null) {
                    return;
                }
                updateDownArrowVisibility();
                scrollView.smoothScrollBy(0, 500);
            }
        });
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = scrollView.getChildAt(0);
                if (view != null) {
                    // The arrow stays visible while the child's bottom lies below the visible
                    // bottom edge. Example: bottom 1800, height 1200, scrollY 500 gives 1800 >
                    // 1700, so the arrow shows; at scrollY 600, 1800 <= 1800 hides it.
                    boolean showArrow = (view.getBottom() <= scrollView.getHeight() + scrollView.getScrollY()) ? false : true;
                    setScrollDownArrowVisible(showArrow);
                }
            }
        });
    }

    public void customiseUI() {
        ThemeColors.applyAppBarBackground(appBarLayout);
    }

    @Override
    public DefaultObjectCache createPresenter() {
        return new DefaultObjectCache();
    }

    @Override
    public boolean showToolbarSettings() {
        return false;
    }

    @Override
    public boolean showToolbarInfo() {
        return false;
    }

    @Override
    public boolean showToolbarMenu() {
        return false;
    }

    @Override
    public void onDestroy() {
        LOGGER.warn("Wizard: onDestroy");
        // Reports this screen, by simple class name, as inactive; onPause and onStop do the same,
        // and onResume reports it active again.
        serviceManagerState.setServerRegion(getClass().getSimpleName(), false);
        // safely unregister receiver (may not have been registered)
        try {
            CacheUtilities.safeUnregisterReceiver(this, wifiReceiver);
            setupWizard.prefs.unregister(setupWizard.stepHandler);
            android.preference.PreferenceManager.getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            LOGGER.warn("WIZ: setup wizard unregistration error: {}", e);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        serviceManagerState.setServerRegion(getClass().getSimpleName(), false);
        LOGGER.info("Wizard: onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGGER.info("Wizard: onResume");
        serviceManagerState.setServerRegion(getClass().getSimpleName(), true);

        // display current step
        displayCurrentStep();
        // Second path out of the wizard, used when the main UI is still not launched. It proceeds
        // only if no activation email recipients are configured or ACTIVATION_EMAIL_SENT is set.
        if (!isMainUILaunched && setupWizard.isCompleted()) {
            boolean activationIssued = (MoboConfigInstance.get().getGlobal().getActivationEmailConfig()
                    .getRecipients().length == 0
                    || moboSharedPrefs.getBoolean(PrefKey.ACTIVATION_EMAIL_SENT));
            if (activationIssued) {
                launchMainUI();
            }
        }
    }

    @Override
    public void onStop() {
        LOGGER.info("Wizard: onStop");
        serviceManagerState.setServerRegion(getClass().getSimpleName(), false);
        super.onStop();
    }

    private void displayCurrentStep() {
        // A null step or a completed wizard both lead to setupComplete. A null step while
        // incomplete is logged as an error but still ends the wizard.
        SetupStepConfig stepConfig = setupWizard.resolveCurrentStep();

        LOGGER.warn("WIZ: displayCurrentStep {}", stepConfig);
        if (setupWizard.isCompleted() || stepConfig == null) {
            if (stepConfig == null) {
                LOGGER.error("Bypassing setup while incomplete");
            } else {
                LOGGER.warn("WIZ: displayCurrentStep setupComplete");
            }
            setupComplete();

            return;
        }

        // SETUP_WIZARD_SHOWN is written once, on the first step actually rendered.
        if (!moboSharedPrefs.getBoolean(PrefKey.SETUP_WIZARD_SHOWN)) {
            moboSharedPrefs.setBoolean(PrefKey.SETUP_WIZARD_SHOWN, true);
        }

        displayStep(stepConfig);
    }

    /**
     * Displays the step indicated by the supplied configuration on the UI thread.
     *
     * @param config the step to display.
     */
    private void displayStep(final SetupStepConfig config) {
        // runOnUiThread runs the render at once on the UI thread and posts it otherwise, so
        // callers such as performStep callbacks and launchMainUI can use this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayStepOnThread(config);
            }
        });
    }

    private void displayStepOnThread(final SetupStepConfig stepConfig) {
        LOGGER.warn("WIZ: showing setup UI for: type={}, action={}", stepConfig.getType(), stepConfig.getAction());
        // cancel text
        if (stepConfig.getCancelButtonText().isEmpty() == true) {
            cancelText.setVisibility(View.GONE);
        } else {
            cancelText.setText(stepConfig.getCancelButtonText());
            cancelText.setPaintFlags(cancelText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            cancelText.setVisibility(View.VISIBLE);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOGGER.warn("SETUPWIZ: cancel clicked");
                    cancelTextClicked();
                }
            });
        }

        subtitleDescVertMarginView.setVisibility(View.GONE);
        // description
        if (stepConfig.getDescriptionText().isEmpty() == true) {
            description.setVisibility(View.GONE);
        } else {
            String displayText = stepConfig.getDescriptionText();
            // Description text goes through the same formatting and HTML parsing as title and
            // subtitle; LinkMovementMethod makes its links clickable. The alignment comes from
            // isCenterDescription.
            description.setText(updateDisplayText(displayText));
            description.setGravity(stepConfig.isCenterDescription() ? Gravity.CENTER : Gravity.START);
            description.setMovementMethod(LinkMovementMethod.getInstance());
            description.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(stepConfig.getSubtitle())) {
                subtitleDescVertMarginView.setVisibility(View.VISIBLE);
            }
        }

        // title
        if (!StringUtils.isEmpty(stepConfig.getTitle())) {
            title.setVisibility(View.VISIBLE);
            String displayText = stepConfig.getTitle();
            title.setText(updateDisplayText(displayText));
        } else {
            title.setVisibility(View.GONE);
        }

        // subtitle
        subtitle.setVisibility(View.VISIBLE);
        String displayText = stepConfig.getSubtitle();
        subtitle.setText(updateDisplayText(displayText));
        subtitle.setMovementMethod(LinkMovementMethod.getInstance());

        // option button
        button.setText(stepConfig.getButtonText());
        // Replaces the previous step's listener. For ACTIVATION_LINK steps, the entered token is
        // saved to ACTIVATION_INPUT and the form's fields are handed to the controller before
        // performStep; this expects the form to contain an activationLink entry.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.warn("WIZ: setup button clicked");
                if (stepConfig.getStepAction() == SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK) {
                    UIHelper.hideKeyboard(VpnSetupWizardActivity.this);
                    v.requestFocus();

                    PreferencesApi prefs = VpnSetupWizardActivity.this.moboSharedPrefs;

                    String token = VpnSetupWizardActivity.this.inputFields.get("activationLink").getValue();
                    ActivationManager.LOG.warn("ACTIVATION_INPUT: setting pref inputText");
                    prefs.setString(PrefKey.ACTIVATION_INPUT, token);
                    VpnSetupWizardActivity.this.setupWizard.inputFields = VpnSetupWizardActivity.this.inputFields;
                }
                // Outcomes of the callback: true and complete runs setupComplete; true and
                // incomplete redisplays. False calls authManager.setConfig when
                // IS_SUPPORTED_VERSION is false. False on an INPUT_FIELD step redisplays with
                // stepFailed set. Any other false leaves the step on screen.
                VpnSetupWizardActivity.this.setupWizard.performStep(stepConfig, new ResultCallback<Boolean>() {
                    @Override
                    public void callback(Boolean input) {
                        LOGGER.warn("WIZ: performStep: {}", input);
                        boolean displaySteps = false;

                        if (input == true) {
                            if (setupWizard.isCompleted()) {
                                setupComplete();
                            } else {
                                displaySteps = true;
                            }
                        } else {
                            boolean isSupportedVersion = moboSharedPrefs.getBoolean(PrefKey.IS_SUPPORTED_VERSION);
                            if (isSupportedVersion == false) {
                                authManager.setConfig(VpnSetupWizardActivity.this);
                            } else if (stepConfig.getType().equals(SetupStepConfig.SetupWizardType.INPUT_FIELD)) {
                                displaySteps = true;
                            }
                        }

                        if (displaySteps) {
                            if (input == false) {
                                stepFailed = true;
                            }
                            displayCurrentStep();
                        }
                    }
                });
            }
        });
        // Collects every text view to be coloured below; the labels of input fields are added as
        // they are created.
        List<TextView> textViews = new ArrayList<TextView>() {
            {
                add(title);
                add(subtitle);
                add(description);
            }
        };

        // dynamically add input fields
        inputForm.setVisibility(View.GONE);
        // Clears the previous step's form from the controller, the map and the container, so
        // fields from an earlier step never carry into this one.
        setupWizard.inputFields = null;
        inputFields.clear();
        inputForm.removeAllViews();

        // add Image
        String imageName = setupWizard.resolveCurrentStep() == null ? "" : setupWizard.resolveCurrentStep().getImageName();
        if (!imageName.isEmpty()) {
            int resId = getResources().getIdentifier(imageName, "drawable", getPackageName());
            // getIdentifier returns 0 when no drawable has that name; the icon's image and
            // visibility are then left as the previous render set them.
            if (resId == 0) {
                LOGGER.error("Unknown image {}", imageName);
            } else {
                icon.setImageResource(resId);
                icon.setVisibility(stepConfig.isShowIcon() ? View.VISIBLE : View.GONE);
            }
        } else {
            icon.setVisibility(View.GONE);
        }

        boolean instantSubmit = false;
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        // Preference steps get a fragment and their own button handler. DISPLAY_ONLY hides the
        // preferences container. Only INPUT_FIELD steps with the ACTIVATION_LINK action build a
        // form.
        if (stepConfig.getType().equals(SetupStepConfig.SetupWizardType.BOND_SETTING)
                || stepConfig.getType().equals(SetupStepConfig.SetupWizardType.SAFEWEB_SETTING)) {
            setupPreferencesView(stepConfig);
        } else if (stepConfig.getType().equals(SetupStepConfig.SetupWizardType.DISPLAY_ONLY)) {
            preferences.setVisibility(View.GONE);
        } else if (stepConfig.getType().equals(SetupStepConfig.SetupWizardType.DATA_COLLECTION)) {
            // no extra views for data collection steps
        } else if (stepConfig.getType().equals(SetupStepConfig.SetupWizardType.INPUT_FIELD)) {
            inputForm.setVisibility(View.VISIBLE);
            if (stepConfig.getStepAction() == SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK) {
                LayoutInflater inflater = getLayoutInflater();
                InputFieldView firstNameInput = null;
                InputFieldView lastNameInput = null;
                InputFieldView activationLinkInput = null;

                List<SetupInputConfig.SetupInputConfigField> fieldsList = new ArrayList<SetupInputConfig.SetupInputConfigField>();
                // Fields are created in the order the config lists them, each from the same input
                // layout. Any field type other than the three handled throws IllegalStateException
                // and stops the render.
                for (SetupInputConfig.SetupInputConfigField field : stepConfig.getInputConfig().getRequiredInputFields()) {
                    fieldsList.add(field);
                    switch (field) {
                        case ACTIVATION_LINK:
                            View l = inflater.inflate(InputFieldView.INPUT_LAYOUT, inputForm, false);
                            activationLinkInput = new InputFieldView(l);
                            // Only the activation field gets a SetupWizardListener; the name
                            // fields are filled in but have no listener.
                            activationLinkInput.listener = new SetupWizardListener(this);
                            String labelText = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInputLabel.name());
                            activationLinkInput.label.setText(labelText);
                            textViews.add(activationLinkInput.label);
                            l.setVisibility(View.VISIBLE);
                            inputForm.addView(l);
                            inputFields.put("activationLink", activationLinkInput);
                            break;
                        case FIRST_NAME:
                            View f = inflater.inflate(InputFieldView.INPUT_LAYOUT, inputForm, false);
                            firstNameInput = new InputFieldView(f);
                            labelText = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.firstNameInputLabel.name());
                            firstNameInput.label.setText(labelText);
                            textViews.add(firstNameInput.label);
                            firstNameInput.editText.setText("");
                            inputForm.addView(f);
                            inputFields.put("firstName", firstNameInput);
                            break;
                        case LAST_NAME:
                            View l2 = inflater.inflate(InputFieldView.INPUT_LAYOUT, inputForm, false);
                            lastNameInput = new InputFieldView(l2);
                            labelText = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.lastNameInputLabel.name());
                            lastNameInput.label.setText(labelText);
                            textViews.add(lastNameInput.label);
                            lastNameInput.editText.setText("");
                            inputForm.addView(l2);
                            inputFields.put("lastName", lastNameInput);
                            break;
                        default:
                            throw new IllegalStateException("Unsupported input field: " + field.name());
                    }
                }
                // see if we have default values from previous setup steps
                String activationLink = setupWizard.settings.getString(PrefKey.ACTIVATION_INPUT);
                if (StringUtils.isEmpty(activationLink)) {
                    try {
                        InputField f = (InputField) this.setupWizard.licenseChecker.getEntries().get("activationLink");
                        activationLink = f.getValue();
                    } catch (Exception e) {
                        // ignored
                    }
                }

                // see if we have initialization input from managedConfig
                String managedWifiActivationInput = ManagedConfigurationConfig.getManagedConfigActivationInput(managedConfiguration);
                // A managed-config token overrides both defaults and also fills the name fields
                // from managed config. If none is present yet but one is expected, a later check
                // is scheduled instead.
                if (StringUtils.isEmpty(managedWifiActivationInput) == false) {
                    // we got an activation token, add this to the text field
                    // NOTE: this will take precedence over previous values specified from previous setup
                    activationLink = managedWifiActivationInput;

                    // and prefill the first & last name fields from managed config.
                    ManagedConfigurationConfig managedWifiConfig = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
                    if (firstNameInput != null) {
                        String value = ManagedConfigurationConfig.getManagedConfigValue(managedConfiguration, managedWifiConfig,
                                managedWifiConfig.getFirstNameKey(), uiHelper);
                        firstNameInput.editText.setText(value);
                    }
                    if (lastNameInput != null) {
                        String value = ManagedConfigurationConfig.getManagedConfigValue(managedConfiguration, managedWifiConfig,
                                managedWifiConfig.getLastNameKey(), uiHelper);
                        lastNameInput.editText.setText(value);
                    }
                } else if (ManagedConfigurationConfig.isExpectingManagedConfigActivationInput()) {
                    scheduleManagedConfigCheck();
                }

                if (activationLinkInput != null) {
                    activationLinkInput.editText.setText(activationLink);
                }

                // should we instant-submit the input-form?
                if ((setupWizard.isStepPending(activationLink) == false) &&
                        !ManagedConfigurationConfig.canDoManagedConfigActivation(inputFields) ||
                        stepFailed == true) {
                    instantSubmit = false;
                } else {
                    instantSubmit = true;
                }

                // The first configured field's description, when present, replaces the description
                // as plain text, without the HTML parsing applied earlier.
                if (!fieldsList.isEmpty()) {
                    // load description for the first input field
                    SetupInputConfig.SetupInputConfigField inputField = fieldsList.get(0);
                    String stepDescription = (String) stepConfig.getInputConfig().getInputFieldDescription().get(inputField);
                    if (!StringUtils.isEmpty(stepDescription)) {
                        description.setVisibility(View.VISIBLE);
                        description.setText(stepDescription);
                    }
                }
            }
        }

        TextView[] views = textViews.toArray(new TextView[0]);

        // step background color, falling back to the branding color
        int backgroundColor;
        // The background uses the step override, or else the branding foreground colour.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        if (!StringUtils.isEmpty(stepConfig.getBackgroundColorHexOverride())) {
            backgroundColor = Color.parseColor(stepConfig.getBackgroundColorHexOverride());
        } else {
            backgroundColor = Color.parseColor(globalConfig.getBrandingConfig().getForegroundColorHex());
        }
        root.setBackgroundColor(backgroundColor);
        ThemeColors.applyAppBarColors(appBarLayout, backgroundColor);
        Window window = getWindow();
        // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the window does not draw the status bar colour
        // set on the next line.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(backgroundColor);

        // button colors
        if (!StringUtils.isEmpty(stepConfig.getButtonBackgroundColorHexOverride())) {
            // Button tint falls back to the branding background colour and button text to the
            // branding foreground colour, the reverse of the screen background.
            ThemeColors.tintDrawable(button, Color.parseColor(stepConfig.getButtonBackgroundColorHexOverride()));
        } else {
            ThemeColors.tintDrawable(button, Color.parseColor(globalConfig.getBrandingConfig().getBackgroundColorHex()));
        }
        if (!StringUtils.isEmpty(stepConfig.getButtonTextColorHexOverride())) {
            button.setTextColor(Color.parseColor(stepConfig.getButtonTextColorHexOverride()));
        } else {
            button.setTextColor(Color.parseColor(globalConfig.getBrandingConfig().getForegroundColorHex()));
        }

        // text colors
        int textColor = !StringUtils.isEmpty(stepConfig.getForegroundColorHexOverride())
                ? Color.parseColor(stepConfig.getForegroundColorHexOverride())
                : Color.BLACK;
        for (TextView view : views) {
            if (view.getId() == ViewIds.setup_description
                    && !StringUtils.isEmpty(stepConfig.getDescriptionTextColorHexOverride())) {
                view.setTextColor(Color.parseColor(stepConfig.getDescriptionTextColorHexOverride()));
            } else {
                view.setTextColor(textColor);
            }
        }

        // scroll arrow colors
        View[] arrowBackgrounds = {downScrollArrowBackground};
        // The arrow's circle uses the foreground colour and the arrow the background colour, each
        // with a branding fallback, so the two contrast in the same way as the button.
        int arrowBackgroundColor = !StringUtils.isEmpty(stepConfig.getForegroundColorHexOverride())
                ? Color.parseColor(stepConfig.getForegroundColorHexOverride())
                : Color.parseColor(globalConfig.getBrandingConfig().getForegroundColorHex());
        for (View arrowBackground : arrowBackgrounds) {
            ThemeColors.tintDrawable(arrowBackground, arrowBackgroundColor);
        }
        View[] arrows = {downScrollArrow};
        int arrowColor = !StringUtils.isEmpty(stepConfig.getBackgroundColorHexOverride())
                ? Color.parseColor(stepConfig.getBackgroundColorHexOverride())
                : Color.parseColor(globalConfig.getBrandingConfig().getBackgroundColorHex());
        for (View arrow : arrows) {
            ThemeColors.tintDrawable(arrow, arrowColor);
        }

        // Scrolls to the top, then measures in a posted runnable so the arrow check sees the new
        // step's layout.
        scrollView.scrollTo(0, 0);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                updateDownArrowVisibility();
            }
        });

        // if we need to submit form, do so
        if (instantSubmit == true) {
            // Instant submit fires the button listener installed above, exactly as a tap would.
            button.performClick();
        }
        // Reset after every render, so a failure suppresses only the one redisplay that follows
        // it.
        stepFailed = false;
    }

    /**
     * Converts the supplied text into styled text for display.
     *
     * @param input supplied string; may contain HTML markup.
     * @return a Spanned that can be used to update UI elements.
     */
    private Spanned updateDisplayText(String input) {
        // formatText runs before HTML parsing, so any markup it returns is rendered as well.
        input = uiHelper.formatText(input);
        return Html.fromHtml(input);
    }

    private void setScrollDownArrowVisible(boolean visible) {
        // The arrow views are null when onCreate returned before binding them.
        if ((downScrollArrow == null) || (downScrollArrowBackground == null)) {
            return;
        }
        downScrollArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        downScrollArrowBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateDownArrowVisibility() {
        boolean showArrow = false;
        View childAt = scrollView.getChildAt(0);
        if (childAt != null) {
            int childHeight = childAt.getHeight();
            int scrollViewHeight = scrollView.getHeight();

            // Example: view height 1200, content 1100, padding 60 top and 60 bottom gives 1200 <
            // 1220, so the arrow shows; with content 1000 it stays hidden.
            if (scrollViewHeight < childHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom()) {
                showArrow = true;
            }
        }
        setScrollDownArrowVisible(showArrow);
    }

    private void setupComplete() {
        LOGGER.warn("WIZ: Setup is complete");
        // When the config asks for it, the problem-report flag is stored in the controller's
        // settings for later handling.
        boolean shouldUploadProblemReport = setupWizard.config.getShouldUploadProblemReportOnWizardCompletion();
        AbstractSetupWizard.logger.info("onWizardCompleted shouldUploadProblemReportOnWizardCompletion={}",
                shouldUploadProblemReport);
        if (shouldUploadProblemReport) {
            setupWizard.settings.setBoolean(PrefKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, true);
        }

        boolean mmcClientDisabled = moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED);
        // Command 111 is sent to ServiceManager unless MMC_CLIENT_DISABLED is set; the main UI is
        // launched either way.
        if (mmcClientDisabled == false) {
            LOGGER.warn("WIZ: starting VPN");
            ServiceManager.sendCommand(this, 111);
        }
        launchMainUI();
    }

    private static boolean shouldShowVpnPrompt(Context context, NetworkStateController serviceManagerState, PreferencesApi moboSharedPrefs) {
        boolean shouldShowVpnPrompt;
        try {
            // Returns the negation of isVpnUnprepared; a StateException counts as false.
            shouldShowVpnPrompt = OpenLanriLixService.isVpnUnprepared(context, serviceManagerState, moboSharedPrefs) == false;
        } catch (StateException e) {
            // ignore
            shouldShowVpnPrompt = false;
        }

        return shouldShowVpnPrompt;
    }

    /**
     * Determines if the setup wizard should render.
     * <p/>
     * When steps are configured, the setup wizard renders if one of the following conditions is met: - Setup wizard
     * hasn't been completed - VPN/Proxy access should be prompted - Wifi prompt step is in the setup flow, Wifi prompt
     * is not hidden, Wifi is not enabled and the Wifi state wasn't ignored by the user - Opt-in is required and not
     * given. In addition, if an active license is required, one must be present.
     */
    public static boolean shouldShowWizard(Context context, final NetworkStateController serviceManagerState, PreferencesApi moboSharedPrefs) {
        // With zero configured steps the result is always false.
        boolean shouldShowWizard = false;
        SetupWizardConfig config = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        int numOfSteps = config.getSteps().size();
        if (numOfSteps > 0) {
            boolean isWifiCatchupSetupStepPresent = config.isSetupStep(SetupStepConfig.SetupWizardStepAction.PROMPT_WIFI);
            boolean isWifiCatchupHidden = MoboConfigInstance.get().getGlobal().isHideSecureWifi();
            boolean wifiEnabled = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
            boolean ignoreWifiPrompt = moboSharedPrefs.getBoolean(PrefKey.SETUP_WIFI_STATE_IGNORED);

            boolean isLanriLixHidden = MoboConfigInstance.get().getGlobal().isHideLanriLix();
            boolean optInRequired = config.isOptInRequired() && !moboSharedPrefs.getBoolean(PrefKey.OPTIMIZE_OPTED_IN);

            // determine whether to show the wizard
            boolean alreadySet = config.isWizardCompleted(moboSharedPrefs);
            boolean hasActiveLicense = JsonUtils.hasActiveLicense(moboSharedPrefs, null);
            boolean activeLicenseRequired = config.isActiveLicenseRequired();
            // Example: a PROMPT_WIFI step is present, the two hide flags are not both set, Wi-Fi
            // is off and the user has not ignored the prompt, so promptWifi is true.
            boolean promptWifi = ((isWifiCatchupSetupStepPresent && ((!isWifiCatchupHidden || !isLanriLixHidden))
                    && !wifiEnabled && !ignoreWifiPrompt));
            boolean showOptIn = optInRequired;

            // if an active license is required, the wizard is only shown when one is present
            shouldShowWizard = (alreadySet == false
                    || shouldShowVpnPrompt(context, serviceManagerState, moboSharedPrefs)
                    || promptWifi || showOptIn)
                    && (!activeLicenseRequired || hasActiveLicense);
        }

        return shouldShowWizard;
    }

    private void launchMainUI() {
        // While the VPN prompt is still needed, the first PROMPT_VPN step found in the config is
        // shown instead and the main UI is not started. If there is no such step,
        // IllegalStateException is thrown.
        if (shouldShowVpnPrompt(getApplicationContext(), serviceManagerState, moboSharedPrefs) == true) {
            for (SetupStepConfig sc : setupWizard.config.getSteps().values()) {
                if (SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.equals(sc.getStepAction())) {
                    displayStep(sc);
                    return;
                }
            }
            throw new IllegalStateException("Unable to retrieve PROMPT_VPN SetupStepConfig");
        }

        LOGGER.warn("WIZ6");
        this.isMainUILaunched = true;

        // The target activity class comes from clientContext.
        Intent intent = new Intent(this, clientContext.getBroadcastClass());

        Intent launchIntent = this.getIntent();
        // Forwards the launch data and the enable_and_close flag, which defaults to false when
        // absent.
        if (launchIntent != null) {
            intent.setData(launchIntent.getData());
            intent.putExtra("enable_and_close", getIntent().getBooleanExtra("enable_and_close", false));
        }

        // start in a fresh task, clearing this activity and all below it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tells the main UI whether the controller considered the wizard complete; this path is
        // also reached after a cancel-free early exit.
        intent.putExtra("setup_wizard_done", setupWizard.isCompleted());

        startActivity(intent);
        // finish removes the wizard; isMainUILaunched was set earlier so onResume will not launch
        // again.
        finish();
    }

    /**
     * Schedules a check for managed configuration.
     */
    private void scheduleManagedConfigCheck() {
        // Starts the managed-config schedule in ManagedConfigBroadcastReceiver, used when a
        // managed activation token is expected but not yet present.
        ManagedConfigBroadcastReceiver.startSchedule(getApplicationContext());
    }

    /**
     * Called when preference values changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LOGGER.warn("WIZ: SetupActivity share pref: {}", key);
        // The key is compared case-insensitively as a literal string. When the client becomes
        // disabled, the wizard skips straight to launchMainUI.
        if ("mmc_client_disabled".equalsIgnoreCase(key)) {
            if (moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED) == true) {
                LOGGER.warn("WIZ: DISABLED, move on!!");
                launchMainUI();
            }
        }
    }

    private void cancelTextClicked() {
        // get the step
        final SetupStepConfig config = setupWizard.resolveCurrentStep();
        // Steps are matched by comparing getAction with the enum names. PROMPT_VPN and
        // OPTIMIZE_CELLULAR get a dialog that can close the wizard; every other step, including a
        // null step, gets the Wi-Fi dialog.
        if (config != null && (config.getAction().equals(SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.name()) ||
                config.getAction().equals(SetupStepConfig.SetupWizardStepAction.OPTIMIZE_CELLULAR.name()))) {
            // prompt confirm cancel (dialog window)
            AlertDialog.Builder builder = new AlertDialog.Builder(VpnSetupWizardActivity.this);
            String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelTitle.name());
            builder.setTitle(title);
            String message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizardCancelMessage.name());
            message = uiHelper.formatText(message);
            builder.setMessage(message);
            // OK = cancel
            builder.setNegativeButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelNegative.name()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finishes the activity without completing setup or launching the main UI.
                    VpnSetupWizardActivity.this.finish();
                }
            });
            // No = remain
            builder.setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelPositive.name()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Not cancelable, so the dialog can only be left through one of its two buttons.
            builder.setCancelable(false);
            builder.show();
        } else {
            // prompt Specific Wi-Fi ignore confirmation set
            LOGGER.warn("WIZ: wifi prompt");
            AlertDialog.Builder builder = new AlertDialog.Builder(VpnSetupWizardActivity.this);
            String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelWifiTitle.name());
            builder.setTitle(title);
            String message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelWifiMessage.name());
            builder.setMessage(message);
            //Wi-Fi = cancel
            builder.setNegativeButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelWifiNegative.name()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Records that the Wi-Fi prompt was ignored, which shouldShowWizard reads,
                    // then moves past the step and renders the next one.
                    moboSharedPrefs.setBoolean(PrefKey.SETUP_WIFI_STATE_IGNORED, true);
                    setupWizard.advanceStep();
                    displayCurrentStep();
                }
            });

            //No = remain
            builder.setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelWifiPosition.name()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs the step with no callback and redisplays straight away.
                    setupWizard.performStep(config, null);
                    displayCurrentStep();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Runs after displayStepOnThread has set its own button listener, which is replaced at the end
     * here. For preference steps, a failed performStep therefore leaves the screen as it is.
     */
    private void setupPreferencesView(final SetupStepConfig step) {
        preferences.setVisibility(View.VISIBLE);

        icon.setVisibility(View.GONE);
        // should we show the subtitle?
        if (StringUtils.isEmpty(step.getSubtitle())) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
        }

        // construct proper settings prefs fragment with proper config (based on step config)
        RadioPreferenceFragment fragment = null;
        // Wi-Fi bonding uses the configured descriptions as labels and the policy names as values,
        // stored under WIFI_BONDING_POLICY.
        if (step.getType().equals(SetupStepConfig.SetupWizardType.BOND_SETTING)) {
            WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
            List<String> wifiBondSettings = wifiBonding.getSettingsDescriptions();
            String[] wifiBondSettingValues = wifiBonding.getPolicyNames();

            fragment = new RadioPreferenceFragment(
                    moboSharedPrefs,
                    PrefKey.WIFI_BONDING_POLICY,
                    wifiBondSettings,
                    wifiBondSettingValues,
                    step,
                    Dimens.setup_wiz_preferences_text_size);
        } else if (step.getType().equals(SetupStepConfig.SetupWizardType.SAFEWEB_SETTING)) {
            // gets the settings value from mobo config instance
            Map<String, DnsProtocolConfig> explicit = MoboConfigInstance.get().getGlobal().getDns().getExplicit();
            List<String> dnsSettings = new ArrayList<String>(explicit.size());
            String[] dnsSettingsValues = new String[explicit.size()];

            // Labels and values follow the map's keySet order; index i pairs each key with an HTML
            // label of bold display name, a line break and the description.
            List<String> keys = new ArrayList<String>(explicit.keySet());
            for (int i = 0; i < keys.size(); i++) {
                DnsProtocolConfig config = explicit.get(keys.get(i));
                dnsSettingsValues[i] = keys.get(i);

                StringBuilder sb = new StringBuilder();
                sb.append("<b>").append(config.getDisplayName()).append("</b>");
                sb.append("<br>").append(config.getDescription());
                dnsSettings.add(sb.toString());
            }

            fragment = new RadioPreferenceFragment(
                    moboSharedPrefs,
                    PrefKey.DNS_SAFE_DNS_LEVEL,
                    dnsSettings,
                    dnsSettingsValues,
                    step,
                    Dimens.setup_wiz_preferences_text_size);
        }

        if (fragment != null) {
            // remove existing preferences fragment if need be
            preferences.removeAllViews();

            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(preferences.getId(), fragment, null);
            // commitAllowingStateLoss avoids the exception a plain commit throws once the activity
            // state is saved.
            transaction.commitAllowingStateLoss();
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.warn("WIZ: setup button clicked");

                VpnSetupWizardActivity.this.setupWizard.performStep(step, new ResultCallback<Boolean>() {
                    @Override
                    public void callback(Boolean input) {
                        LOGGER.warn("WIZ: performStep: {}", input);
                        // Only success moves on; a false result leaves the preference step on
                        // screen.
                        if (input) {
                            if (setupWizard.isCompleted()) {
                                setupComplete();
                            } else {
                                displayCurrentStep();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the first and last name fields only when a non-blank license key is entered that the wizard does not
     * consider pending.
     *
     * @param licenseKey the entered license key.
     */
    public void setNameFieldsVisible(String licenseKey) {
        // Example: a non-blank key that isStepPending rejects shows both name fields; a blank key
        // or a pending one hides them. Fields missing from the form are skipped.
        boolean nameFieldsVisible = StringUtils.isBlank(licenseKey) == false &&
                !this.setupWizard.isStepPending(licenseKey);
        InputField firstNameInput = this.inputFields.get("firstName");
        if (firstNameInput != null) {
            firstNameInput.setVisible(nameFieldsVisible);
        }
        InputField lastNameInput = this.inputFields.get("lastName");
        if (lastNameInput != null) {
            lastNameInput.setVisible(nameFieldsVisible);
        }
    }
}
