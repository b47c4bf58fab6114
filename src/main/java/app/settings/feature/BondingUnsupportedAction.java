/*
 * Shows a modal dialog telling the user that bonding can't be turned on. BondingToggleFilter hands
 * this action to presenter.withView, which passes a view to apply. The dialog's only button runs
 * BondingUnsupportedOkListener, which gets the filter and ProxyController through a DialogContext.
 */
package app.settings.feature;

import android.app.Dialog;
import android.os.Build;


import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.di.ProxyController;
import app.mvp.Presenter;
import app.ui.tint.ThemeColors;
import app.version.AndroidVersions;

public final class BondingUnsupportedAction implements Presenter.Callback2 {

    public final BondingToggleFilter feature;
    public final ProxyController settings;

    public BondingUnsupportedAction(BondingToggleFilter feature, ProxyController settings) {
        this.feature = feature;
        this.settings = settings;
    }

    @Override public final void apply(Object view) {
        BondingToggleFilter feature = this.feature;
        ProxyController settings = this.settings;
        // Packs the filter and settings so the OK listener can reach the presenter and reset
        // bonding after the click.
        DialogContext dialogContext = new DialogContext(feature, settings);

        // The view must be a SettingsActivity; any other FeaturesView throws ClassCastException
        // here.
        SettingsActivity activity = (SettingsActivity) ((FeaturesView) view);

        androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(activity);
        String message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondUnsupportedMessage.name());
        String versionLowerBound = AndroidVersions.getVersionName(Build.VERSION_CODES.LOLLIPOP);
        String versionUpperBound = AndroidVersions.getVersionName(Build.VERSION.SDK_INT);
        // The localized text is a format string filled with two version names, Lollipop first and
        // the running SDK second. A text with more than two placeholders would throw
        // MissingFormatArgumentException.
        message = String.format(message, versionLowerBound, versionUpperBound);
        String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondUnsupportedTitle.name());
        ad.setTitle(title);
        // Not cancelable, so that OK is the only way out and the reset always runs.
        ad.setCancelable(false);
        ad.setMessage(message);
        ad.setPositiveButton(
                android.R.string.ok,
                new BondingUnsupportedOkListener(activity, dialogContext));
        Dialog dialog = ad.create();
        dialog.show();
        ThemeColors.applyDialogColors(dialog, MoboConfigInstance.get().getGlobal().getBrandingConfig(), false, false, true);
    }
}
