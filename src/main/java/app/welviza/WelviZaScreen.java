/*
 * Drives the home screen of one activity. The constructor looks up every view once and applies
 * branding; populateFeatureButtons is then the main entry, clearing mainLayout, adding one button
 * per visible feature with dividers, inserting the premium title before the first non-free
 * feature, choosing between the trial description and the premium section, and appending the
 * description block last. Config texts for the premium and trial parts pass through
 * textFormatter.resolveValue before display, and all colors are config hex strings parsed with
 * Color.parseColor. Public fields such as dialog are shared with collaborators like
 * PremiumDialogListener, which dismisses it.
 */
package app.welviza;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.cacheengine.widget.WelviZaButton;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialPhaseConfig;

import app.prefs.FeatureType;
import app.prefs.PreferencesApi;
import app.prefs.TrialManager;
import app.util.StringUtils;
import app.cache.manager.ProxyControlBase;
import app.dimens.DrawableIds;
import app.dimens.ViewIds;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.setup.auth.JsonUtils;
import f.g.q.client.ClientInfo;
import app.sql.SqlQueryBuilder;

import java.util.ArrayList;

import org.slf4j.Logger;

public class WelviZaScreen
{
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(WelviZaScreen.class.getSimpleName());

    public final SimpleWelviZaActivity activity;
    public final Handler handler;
    public final GlobalConfig globalConfig;
    public final FeatureUIConfig featureUIConfig;

    public final View rootView;

    public final ViewGroup mainLayout;
    public final WelviZaButton secureWifiButton;
    public final WelviZaButton dataSaverButton;
    public final WelviZaButton safeWebButton;
    public final WelviZaButton lanriLixButton;

    public final View toggleLayout;
    public final SwitchCompat toggleSwitch;
    public final TextView toggleLabel;

    public final TextView descriptionView;
    public final View descriptionLayout;

    public final View footerLayout;
    public final TextView footerLabel;
    public final View premiumLayout;
    public final View premiumTitleLayout;
    public final TextView premiumTitleView;
    public final View premiumTitleDivider;
    public final ImageView premiumIcon;
    public final Button premiumButton;
    public final TextView premiumLabel;

    public final PreferencesApi settings;

    public final TrialManager trialManager;
    /**
     * Assigned outside this class; PremiumDialogListener dismisses it, so it must be non-null
     * whenever that listener's subscribe or cancel callbacks run.
     */
    public Dialog dialog;

    /**
     * Resolves config strings before display; premium, resubscribe, divider and trial-description
     * texts all go through its resolveValue, while footer and toggle labels do not.
     */
    public final ProxyControlBase textFormatter;

    public Menu menu;
    public boolean menuVisible;

    public boolean paused = false;

    /**
     * Subscription expiry in epoch milliseconds; while it stays at its default of zero, or is
     * negative, updateResubscribeLabel leaves the label untouched.
     */
    public long expiryTimeMillis;

    public WelviZaScreen(SimpleWelviZaActivity activity,
                            PreferencesApi settings,
                            TrialManager trialManager,
                            ProxyControlBase formatter)
    {
        // Bound to the main looper, so anything posted to it runs on the UI thread.
        Handler h = new Handler(Looper.getMainLooper());
        GlobalConfig cfg = MoboConfigInstance.get().getGlobal();

        this.activity = activity;
        this.handler = h;
        this.globalConfig = cfg;
        this.featureUIConfig = cfg.getFeatureUI();

        // The activity's content view must already be set; otherwise findViewById returns null and
        // the button setup below throws.
        rootView = activity.findViewById(ViewIds.root);

        final View mainContainer = activity.findViewById(ViewIds.main_welviZa_UI);
        mainLayout = activity.findViewById(ViewIds.main_layout);
        secureWifiButton = activity.findViewById(ViewIds.secure_wifi_button);
        dataSaverButton = activity.findViewById(ViewIds.data_saver_button);
        safeWebButton = activity.findViewById(ViewIds.safe_web_button);
        lanriLixButton = activity.findViewById(ViewIds.wifi_boost_button);

        toggleLayout = activity.findViewById(ViewIds.toggleEnabledLayout);
        toggleSwitch = activity.findViewById(ViewIds.toggleEnabledSwitch);
        toggleLabel = activity.findViewById(ViewIds.toggleEnabledLbl);

        descriptionView = activity.findViewById(ViewIds.descriptionText);
        descriptionLayout = activity.findViewById(ViewIds.descriptionLayout);
        footerLayout = activity.findViewById(ViewIds.footerLayout);
        footerLabel = activity.findViewById(ViewIds.footerLbl);

        premiumLayout = activity.findViewById(ViewIds.premiumLayout);
        premiumTitleLayout = activity.findViewById(ViewIds.premiumTitleLayout);
        premiumTitleView = activity.findViewById(ViewIds.premiumTitle);
        premiumTitleDivider = activity.findViewById(ViewIds.premiumTitleDivider);
        premiumIcon = activity.findViewById(ViewIds.premiumTextIcon);
        premiumButton = activity.findViewById(ViewIds.premiumButton);
        premiumLabel = activity.findViewById(ViewIds.premiumLabelText);

        // Each feature button gets its on-state icon and its title from the feature UI config,
        // with an empty second text.
        secureWifiButton.set(DrawableIds.secure_wifi_on, featureUIConfig.getSecureWifiFeatureUI().getFeatureTitle(), "");
        dataSaverButton.set(DrawableIds.data_saver_on, featureUIConfig.getDataDoublerFeatureUI().getFeatureTitle(), "");
        safeWebButton.set(DrawableIds.safe_web_on, featureUIConfig.getSafeWebFeatureUI().getFeatureTitle(), "");
        lanriLixButton.set(DrawableIds.dbltap_on, featureUIConfig.getLanriLixFeatureUI().getFeatureTitle(), "");

        this.settings = settings;
        this.trialManager = trialManager;

        this.textFormatter = formatter;

        // setSupportActionBar must come first, because getSupportActionBar returns the toolbar
        // only after it has been installed.
        activity.setSupportActionBar((Toolbar) activity.findViewById(ViewIds.toolbar));
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // A malformed branding color makes parseColor throw IllegalArgumentException, so
        // construction fails.
        String bgColor = MoboConfigInstance.get().getGlobal().getBrandingConfig().getHomeBackgroundColorHex();
        rootView.setBackgroundColor(Color.parseColor(bgColor));
    }

    /**
     * Tests whether the branding background color is light and passes the opposite, true for a
     * dark background, to baseColor.getTimeoutMillis, returning the int it gives back.
     */
    public static int getContrastTextColor(ClientInfo baseColor)
    {
        final boolean dark = !SqlQueryBuilder.isLightColor(Color.parseColor(
                MoboConfigInstance.get().getGlobal().getBrandingConfig().getBackgroundColorHex()));
        return baseColor.getTimeoutMillis(dark);
    }

    /**
     * Returns the application context rather than the activity; it is used for resource lookups
     * and for building the subscriptions intent.
     */
    public Context getContext()
    {
        return activity.getApplicationContext();
    }

    public String getString(int id)
    {
        return activity.getString(id);
    }

    /**
     * Maps the feature name through FeatureType.fromName to one of four buttons. A feature whose
     * hide flag is set breaks out of the switch and reaches the throw, as does any other
     * FeatureType. For example, a name resolving to SAFEWEB returns safeWebButton when hideSafeWeb
     * is false and throws when it is true. populateFeatureButtons catches the exception to skip
     * that feature.
     */
    public WelviZaButton getButtonForFeature(String feature,
                                                boolean hideSecureWifi, boolean hideLanriLix,
                                                boolean hideDataDoubler, boolean hideSafeWeb)
            throws WrappedException
    {
        final FeatureType type = FeatureType.fromName(feature);

        switch (type)
        {
            case SECUREWIFI:
                if (!hideSecureWifi)
                {
                    return secureWifiButton;
                }
                break;

            case OPTIMIZE:
                if (!hideDataDoubler)
                {
                    return dataSaverButton;
                }
                break;

            case SAFEWEB:
                if (!hideSafeWeb)
                {
                    return safeWebButton;
                }
                break;

            case BONDING:
                if (!hideLanriLix)
                {
                    return lanriLixButton;
                }
                break;
        }

        // hidden or unknown features have no button
        throw new WrappedException("No view for feature " + feature);
    }

    /**
     * A missing billing config means no divider; otherwise the divider shows unless the config
     * asks to hide it after purchase.
     */
    public boolean shouldShowPremiumDivider()
    {
        return globalConfig.getBillingConfig() != null &&
                !globalConfig.getBillingConfig().isHidePremiumDividerAfterPurchase();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden description takes no space in mainLayout.
     */
    public void setDescriptionVisible(boolean visible)
    {
        descriptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        descriptionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Can be called off the UI thread, because the view changes run through runOnUiThread; it
     * returns without effect if the activity or either footer view is null.
     */
    public void setFooterText(final String text)
    {
        if (activity == null || footerLayout == null || footerLabel == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // An empty text hides the footer, but the label is still set, so a later non-empty
                // call only has to make it visible again.
                final boolean empty = StringUtils.isEmpty(text);
                footerLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
                footerLabel.setText(Html.fromHtml(text));
            }
        });
    }

    public void setPremiumTitleVisible(boolean visible)
    {
        premiumTitleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the description and premium layouts together; only when showing does it fill
     * the button text, label, colors and icon from billing and branding config.
     * JsonUtils.shouldResubscribe chooses between the resubscribe path (resubscribe button text, a
     * day-count label, no icon) and the subscribe path (subscribe text, configured label, optional
     * icon).
     */
    public void updatePremiumSection(boolean show)
    {
        descriptionLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        premiumLayout.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show)
        {
            final BillingConfig billingConfig = globalConfig.getBillingConfig();
            final BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

            // Holds the shouldResubscribe result, not a purchase check; true selects the
            // resubscribe wording and label below.
            final boolean subscribed = JsonUtils.shouldResubscribe(settings);
            final int color = Color.parseColor(billingConfig.getHomePageButtonLabelColorHex());
            premiumLabel.setTextColor(color);

            if (subscribed)
            {
                final String resubscribeButtonText = textFormatter.resolveValue(billingConfig.getResubscribeButtonText());
                premiumButton.setText(resubscribeButtonText);
            } else
            {
                final String subscribeButtonText = textFormatter.resolveValue(billingConfig.getSubscribeButtonText());
                premiumButton.setText(subscribeButtonText);
            }

            if (subscribed)
            {
                // Leaves the previous label text in place if expiryTimeMillis has not been set to
                // a positive value.
                updateResubscribeLabel();
            } else
            {
                final String text = textFormatter.resolveValue(billingConfig.getHomePageButtonLabelText());
                premiumLabel.setText(text);
            }

            // A non-empty override color takes precedence; otherwise the branding's enabled-button
            // background is used. The text color below follows the same rule.
            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride()))
            {
                final int bkgColor = Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride());
                premiumButton.setBackgroundColor(bkgColor);
            } else
            {
                final int bkgColor = Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex());
                premiumButton.setBackgroundColor(bkgColor);
            }

            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonTextColorHexOverride()))
            {
                final int bkgColor = Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride());
                premiumButton.setTextColor(bkgColor);
            } else
            {
                final int bkgColor = Color.parseColor(brandingConfig.getButtonEnabledTextColorHex());
                premiumButton.setTextColor(bkgColor);
            }

            // The icon shows only when config allows it and the subscribe path is taken. An empty
            // icon name leaves the icon's current visibility unchanged, and a name that matches no
            // drawable makes getIdentifier return 0, which hides the icon.
            if (!billingConfig.isHideHomePageTextIcon() && !subscribed)
            {
                final String iconName = billingConfig.getHomePageIconResourceName();
                if (!iconName.isEmpty())
                {

                    final int id = getContext().getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
                    if (id == 0)
                    {
                        setPremiumIconVisible(false);
                    } else
                    {
                        setPremiumIconVisible(true);
                        premiumIcon.setImageResource(id);
                    }
                }

            } else
            {
                setPremiumIconVisible(false);
            }
        }
    }

    public void setPremiumIconVisible(boolean visible)
    {
        premiumIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds mainLayout in the order of features. Example with premium showable and features [A
     * free, B paid, C paid]: A is added with no divider; for B the premium title is added, then a
     * divider, then B; for C a divider and then C; finally descriptionLayout. Result: A, title,
     * divider, B, divider, C, description. Clearing first detaches the title and description
     * layouts added on the previous call, so they can be added again.
     */
    public void populateFeatureButtons(String[] features,
                                       boolean hideSecureWifi, boolean hideLanriLix,
                                       boolean hideDataDoubler, boolean hideSafeWeb)
    {
        mainLayout.removeAllViews();

        // True when premium is available and may be shown; it arms the premium title and, when no
        // trial phase applies, shows the premium section.
        boolean subscribed = JsonUtils.isPremiumAvailable() && JsonUtils.canShowPremium(settings);

        JsonUtils.shouldResubscribe(settings);
        // Kept hidden until a non-free feature is reached, so a list of only free features never
        // shows the title.
        setPremiumTitleVisible(false);

        final BillingConfig billingConfig = globalConfig.getBillingConfig();
        final BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

        WelviZaButton btn;
        boolean firstButton = true;
        // True while the premium title is still pending; it is switched off at the first non-free
        // feature, so the title is added at most once.
        boolean before = (subscribed || shouldShowPremiumDivider());

        for (int i = 0; i < features.length; i++)
        {
            try
            {
                // Hidden features throw here and are skipped by the catch below, adding no button
                // and leaving firstButton unchanged, so no leading divider appears.
                btn = getButtonForFeature(features[i], hideSecureWifi, hideLanriLix, hideDataDoubler, hideSafeWeb);

                if (before)
                {
                    final FeatureType type = FeatureType.fromName(features[i]);

                    // the divider goes before the first feature that is not free
                    if (!((ArrayList) JsonUtils.getFreeFeatures()).contains(type))
                    {
                        before = false;
                        setPremiumTitleVisible(true);
                        final String premiumText = textFormatter.resolveValue(billingConfig.getPremiumFeaturesDividerTitle());
                        premiumTitleView.setText(premiumText);
                        final int color = Color.parseColor(brandingConfig.getButtonDisabledBackgroundColorHex());
                        premiumTitleDivider.setBackgroundColor(color);
                        mainLayout.addView(premiumTitleLayout);
                    }
                }

                if (!firstButton)
                {
                    // Dividers go only between buttons, never before the first one added.
                    mainLayout.addView(activity.getDivider());
                }

                mainLayout.addView(btn);
                firstButton = false;

            } catch (WrappedException ex)
            {
            }
        }

        // Both sections are hidden first. An enabled trial with a current phase then shows its
        // description; only when that does not apply does the premium section appear, and only if
        // subscribed is true.
        final TrialPhaseConfig trialPhaseConfig = trialManager.getCurrentPhase();
        setDescriptionVisible(false);
        updatePremiumSection(false);

        if (trialManager.isTrialEnabled() && trialPhaseConfig != null)
        {
            // An empty trial description hides the block, but the text is still resolved and set.
            final boolean showDescription = trialPhaseConfig.getDescriptionText().isEmpty() ? false : true;
            setDescriptionVisible(showDescription);

            String text = trialPhaseConfig.getDescriptionText();
            text = textFormatter.resolveValue(text);

            descriptionView.setText(Html.fromHtml(text));
        } else if (subscribed)
        {
            updatePremiumSection(true);
        }

        // Appended last on every call, even when it is GONE, so the trial or premium block always
        // sits below the feature buttons.
        mainLayout.addView(descriptionLayout);
    }

    /**
     * Formats the resubscribe label with the whole number of days between now and expiry. Example:
     * an expiry 2.5 days ahead gives 216000000 / 86400000 = 2 after truncation. Because of
     * Math.abs, an expiry 2.5 days in the past also gives 2. The configured label is a format
     * string whose specifier must accept a long, such as %d.
     */
    public final void updateResubscribeLabel()
    {
        if (expiryTimeMillis <= 0)
        {
            return;
        }

        final long now = System.currentTimeMillis();
        // whole days between now and the expiry time
        final int expires = (int) (Math.abs(expiryTimeMillis - now) / 86400000L);

        final String expiryLabel = String.format(
                globalConfig.getBillingConfig().getHomePageResubscribeButtonLabelText(), (long) expires);
        final String transformedValue = textFormatter.resolveValue(expiryLabel);

        premiumLabel.setText(transformedValue);
    }

    /**
     * Applies padding, state, listener and label to the toggle row, with the label rendered as
     * HTML.
     */
    public void setToggleState(boolean isOn, String label, CompoundButton.OnCheckedChangeListener listener)
    {
        toggleSwitch.setSwitchPadding(40);

        // The old listener is detached before setChecked, so setting the state from code does not
        // fire it; the new listener is attached only afterwards.
        toggleSwitch.setOnCheckedChangeListener(null);
        toggleSwitch.setChecked(isOn);
        toggleSwitch.setOnCheckedChangeListener(listener);
        toggleLabel.setText(Html.fromHtml(label));
    }
}
