/*
 * Runnable that, on each run, builds and shows a dialog telling the user that data is blocked. Its
 * title and detail text are localized, and it links to the Android data usage settings screen.
 */
package app.welviza;

import android.content.ComponentName;
import android.content.Intent;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.common.config.LocalizedTextConfig;

import app.dimens.LayoutRes;
import app.dimens.StyleRes;
import app.dimens.ViewIds;

public class DataBlockedDialogRunner implements Runnable {
    public final SimpleWelviZaActivity activity;

    public DataBlockedDialogRunner(SimpleWelviZaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The explicit Intent for the Settings DataUsageSummaryActivity is passed next to the
        // dialog_next_button id. Title and description are looked up from LocalizedTextConfig's
        // dataBlockedTitle and dataBlockedDetailed entries each time the dialog is built.
        UIHelper.createDialog(activity, StyleRes.myDialog, LayoutRes.add_security_dialog_title, ViewIds.add_security_dialog_title_text, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dataBlockedTitle.name()), LayoutRes.battery_saver_disabled_dialog, ViewIds.dialog_description, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dataBlockedDetailed.name()), ViewIds.dialog_next_button, new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity")), ViewIds.dialog_cancel_button, true).show();
    }
}
