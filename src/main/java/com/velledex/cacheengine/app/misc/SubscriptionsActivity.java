/*
 * Runs one subscribe or unsubscribe action, passed in as the "action" extra, against the first
 * license the product manager reports. onCreate injects dependencies, reads the action and flags,
 * and builds the product manager. onResume then shows a subscribe dialog, reports an owned
 * license, or shows an unsubscribe dialog. Billing outcomes reach onLicensesResolved, which
 * updates preferences, shows a toast and finishes the activity, sometimes after relaunching the
 * main screen. The action, fromUi and hasClickedAction fields are saved and restored under the
 * same three keys so the flow survives recreation.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.license.License;
import app.alerts.AlertManager;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.logging.LoggerProvider;
import agent.license.ProductManager;
import agent.license.ProductManagerFactory;
import app.billing.model.BillingResultListener;
import app.billing.model.BillingSetupListener;
import app.billing.fetch.BillingResponseResult;
import f.g.q.client.ClientInfo;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.core.main.SubscriptionTexts;
import app.di.ProxyController;
import app.cache.manager.ProxyControlBase;
import app.ui.listeners.SubscribeDialogListener;
import app.ui.listeners.SubscriptionDialogHandler;
import app.dimens.DrawableIds;
import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.util.StringUtils;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SubscriptionsActivity extends AppCompatActivity implements BillingResultListener, BillingSetupListener {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(SubscriptionsActivity.class.getSimpleName());

    /**
     * Read from the "action" extra. onResume acts only on "subscribe" and "unsubscribe". Any other
     * non-empty value opens the activity with no dialog.
     */
    public String action;

    /**
     * When true, returnToMain only sets the result and finishes. When false, it also starts the
     * main screen.
     */
    public boolean fromUi;
    /**
     * Holds the dialog most recently shown by onResume or showUnsubscribeDialog. onBackPressed and
     * onResume check whether it is still showing.
     */
    public Dialog dialog;

    @Inject
    public ProxyController dialogFactory;

    @Inject
    public ClientInfo activityResolver;

    @Inject
    public ProductManagerFactory subscriptionHelper;

    @Inject
    public PreferencesApi preferences;

    @Inject
    public ProxyControlBase themeHelper;

    /**
     * Created in onCreate from the injected factory. It stays null until then, and onResume and
     * the unsubscribe handler both depend on it.
     */
    public ProductManager licenseManager;

    /**
     * Set once the unsubscribe button has been handled, and persisted across recreation. It makes
     * the next onResume finish at once instead of showing the dialog again.
     */
    public boolean hasClickedAction = false;


    @Override
    public void finish() {
        super.finish();
        // Repeats the fade used on entry, so opening and closing animate alike.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so when no dialog is showing the back key is consumed and the
        // activity stays open.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            finish();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResponseResult resultCode) {
        log.warn("Billing: setup finished, we may need to delay showing UPGRADE button here");
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        Context context = getApplicationContext();
        ((AppSubcomponent2) AppContextHolder.INSTANCE
                .awaitContext(context).getComponent())
                .injectSubscriptionsActivity(this);

        // A fresh start reads the launch intent's extras and a recreation reads the saved bundle.
        // Both must use the keys written in onSaveInstanceState and createIntent.
        Bundle extras = null;
        if (icicle == null) {
            Intent data = getIntent();
            if (data != null) {
                extras = data.getExtras();
            }
        } else {
            extras = icicle;
        }

        action = extras != null ? extras.getString("action")
                : null;
        // An empty action is treated as a fatal launch error rather than ignored.
        if (StringUtils.isEmpty(action)) {
            throw new IllegalStateException("action is empty");
        }
        fromUi = extras != null
                && extras.getBoolean("fromUI", false);
        hasClickedAction = extras != null
                && extras.getBoolean("hasClickedAction", false);
        setContentView(LayoutRes.subscriptions_activity);
        // Both the framework and support action bars are hidden, since either may be present.
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Injected fields are available from this point, so the manager can be built here.
        licenseManager = subscriptionHelper.createProductManager(SecurityMode.SECURE_WIFI, true);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the same three keys that onCreate already reads from a non-null icicle. This
        // keeps the fields consistent even if a subclass or the framework changes them in between.
        if (savedInstanceState == null) {
            return;
        }

        action = savedInstanceState
                .getString("action");
        fromUi = savedInstanceState
                .getBoolean("fromUI");
        hasClickedAction = savedInstanceState.getBoolean("hasClickedAction");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes at once when a dialog is already up or the unsubscribe action was handled, so
        // returning to the activity never stacks a second dialog.
        if ((dialog != null && dialog.isShowing())
                || (hasClickedAction)) {
            finish();
            return;
        }
        // Passes this activity, which implements both billing listener interfaces, before the
        // licenses are read.
        licenseManager.updateProviders(this);
        List<License> license = licenseManager.getLicensesForProducts();
        License productLicense = null;
        // Only the first license is used. A null or empty list leaves productLicense null and
        // leads to the error dialog below.
        if ((license != null) && (!license.isEmpty())) {
            SubscriptionsActivity.log.warn("SubscriptionsActivity productLicense: {}" , license.size());
            productLicense = license.get(0);
        }

        if (productLicense == null) {
            log.error("SubscriptionsActivity: product license not found.");
            AlertManager.showErrorDialogWithResId(this,
                    getString(StringResources.subscription_license_not_found_title),
                    getString(StringResources.subscription_license_not_found_message),
                    android.R.string.ok,
                    true);
            return;
        }

        if ("subscribe".equals(action)) {
            // A cancelledDate of 0 means not cancelled. The subscribe dialog is shown only for a
            // license that is expired or cancelled. An active license goes to the else branch and
            // is treated as already owned.
            if (productLicense.isExpired() || productLicense
                    .cancelledDate != 0L) {
                log.warn("SubscriptionActivity for: {}" , productLicense.serviceId);
                log.warn("show subscription dialog");

                GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
                BillingConfig billingConfig = globalConfig.getBillingConfig();
                BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

                // Only billingConfig is checked here. brandingConfig is dereferenced whenever the
                // billing override colour is empty.
                if (billingConfig == null) {
                    throw new IllegalStateException(SubscriptionsActivity.class.getSimpleName()
                            + ".showSubscribeDialog() billingConfig is NULL");
                }

                // A non-empty override wins. For example, "#3366FF" is used as is, and an empty
                // one falls back to the branding colour. The text colour uses the same test on the
                // background override: if that override is non-empty, the text override is used,
                // otherwise the branding text colour. Color.parseColor throws
                // IllegalArgumentException for a string it cannot parse.
                String subscribeButtonColorHex = !StringUtils.isEmpty(
                        billingConfig.getSubscribeButtonColorHexOverride())
                        ? billingConfig.getSubscribeButtonColorHexOverride()
                        : brandingConfig.getButtonEnabledBackgroundColorHex();
                String subscribeButtonTextColorHex = !StringUtils.isEmpty(
                        billingConfig.getSubscribeButtonColorHexOverride())
                        ? billingConfig.getSubscribeButtonTextColorHexOverride()
                        : brandingConfig.getButtonEnabledTextColorHex();

                // Passing true requests the subscribe texts; showUnsubscribeDialog passes false.
                SubscriptionTexts textPack = dialogFactory
                        .createSubscriptionTexts(productLicense, true);

                // The result is kept in dialog so back handling and onResume can see it. The
                // handler receives this activity.
                dialog = f.e.a.d.d.o.r.b.B0(this,
                        textPack.title, textPack.message, DrawableIds.secure_wifi,
                        textPack.subscribeButtonText, Color.parseColor(subscribeButtonColorHex),
                        Color.parseColor(subscribeButtonTextColorHex), getString(android.R.string.cancel),
                        themeHelper,
                        new SubscriptionDialogHandler(this));
            } else {
                log.warn("Billing: attempting to repurchase license that is not expired and not cancelled.");
                // Reuses the billing result path, so an active license gets the same preference
                // update, toast and return to main as a purchase reported as already owned.
                onLicensesResolved(BillingResponseResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null);
            }
        } else if ("unsubscribe".equals(action)) {
            showUnsubscribeDialog(productLicense);
        }
    }

    /**
     * Uses the disabled button colours and the unsubscribe texts. The listener's onCancelled
     * callback performs the unsubscribe, and onSubscribeClicked just closes the screen.
     */
    public final void showUnsubscribeDialog(final License license) {
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

        if (billingConfig == null) {
            throw new IllegalStateException(
                    "HelpActivity.onUnsubscribePrefClicked() billingConfig is NULL");
        }
        SubscriptionTexts textPack = dialogFactory
                .createSubscriptionTexts(license, false);

        dialog = f.e.a.d.d.o.r.b.B0(
                this,
                textPack.title,
                textPack.message,
                DrawableIds.secure_wifi,
                textPack.unsubscribeButtonText,
                Color.parseColor(brandingConfig.getButtonDisabledBackgroundColorHex()),
                Color.parseColor(brandingConfig.getButtonDisabledTextColorHex()),
                textPack.secondaryButtonText,
                themeHelper,
                new SubscribeDialogListener() {

                    @Override
                    public void onCancelled() {
                        log.warn("onUnsubscribeClicked");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        hasClickedAction = true;

                        // only a single active, non-cancelled license can be unsubscribed
                        Logger billingLog = SubscriptionsActivity.log;
                        billingLog.info("Billing: unsubscribePremiumFeature");
                        List<License> licenses = licenseManager.getLicensesForProducts();
                        boolean unsubscribeSuccessfull = false;
                        // Unsubscribes only when exactly one license exists and it is neither
                        // expired nor cancelled. Zero, several, or an inactive license count as
                        // failure.
                        if (licenses != null && licenses.size() == 1) {
                            License activeLicense = licenses.get(0);
                            if (!activeLicense.isExpired() && activeLicense.cancelledDate == 0L) {
                                billingLog.warn("Billing: attempting to unsubscribe: {}", activeLicense.serviceId);
                                licenseManager.unsubscribe(activeLicense);
                                unsubscribeSuccessfull = true;
                            } else {
                                billingLog.warn("Billing: attempting to unsubscribe a license that is already expired or cancelled.");
                            }
                        } else {
                            billingLog.error("Billing: ProductLicense count in DB !=1 ");
                        }
                        // On failure the dialog is shown again with the license first passed in,
                        // replacing the dialog field.
                        if (!unsubscribeSuccessfull) {
                            AlertManager.showToast(SubscriptionsActivity.this,
                                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionLicenseNotFoundMessage.name()),
                                    Toast.LENGTH_LONG);
                            showUnsubscribeDialog(license);
                        }
                        // Set on both success and failure, so license state is refreshed either
                        // way.
                        preferences.setBoolean(PrefKey.FORCE_UPDATE_LICENSE, true);

                    }

                    @Override
                    public void onSubscribeClicked() {
                        dialog.dismiss();
                        finish();
                    }

                    // Intentionally empty; dismissing the dialog alone does not close the
                    // activity.
                    @Override
                    public void onDismissed() {
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate and onRestoreInstanceState.
        outState.putString("action", action);
        outState.putBoolean("fromUI", fromUi);
        outState.putBoolean("hasClickedAction",
                hasClickedAction);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onLicensesResolved(BillingResponseResult resultCode, List<License> licenses) {
        // OK and ALREADY_OWNED both mark the license active, clear the cancelled-license set and
        // return to main. NOT_OWNED only shows a toast, and other codes are only logged. Every
        // path ends in finish.
        switch (resultCode) {
            case BILLING_RESPONSE_RESULT_OK:
                log.warn("Billing: sub activity: purchase finished: ");
                preferences.setBoolean(PrefKey.LICENSE_ACTIVE, true);
                preferences.setStringSet(PrefKey.CANCELLED_LICENSES, Collections.<String>emptySet());
                AlertManager
                        .showToast(
                                this,
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionSuccess.name()),
                                Toast.LENGTH_LONG);
                returnToMain();
                break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                log.warn("Billing: sub activity: already owned: ");
                preferences.setBoolean(PrefKey.LICENSE_ACTIVE, true);
                preferences.setStringSet(PrefKey.CANCELLED_LICENSES, Collections.<String>emptySet());
                AlertManager.showToast(this, getString(StringResources.already_subscribed), Toast.LENGTH_LONG);
                returnToMain();
                break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                AlertManager
                        .showToast(
                                this,
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionLicenseNotFoundMessage.name()),
                                Toast.LENGTH_LONG);
                break;
            default:
                log.warn("Billing: On Purchase finished: {}", resultCode);
                break;
        }
        finish();
    }

    /**
     * Sets RESULT_OK for a caller waiting on a result. NEW_TASK together with CLEAR_TOP lets the
     * main screen start from this context and clears any activities above an existing instance of
     * it.
     */
    public final void returnToMain() {
        setResult(Activity.RESULT_OK);
        if (!fromUi) {
            Intent mainIntent = new Intent(this, activityResolver.getBroadcastClass());
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }
        finish();
    }

    /**
     * hasClickedAction is not set here, so a new launch starts with it false.
     */
    public static Intent createIntent(Context context, String action, boolean fromUI) {
        Intent intent = new Intent(context, SubscriptionsActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("fromUI", fromUI);
        return intent;
    }
}
