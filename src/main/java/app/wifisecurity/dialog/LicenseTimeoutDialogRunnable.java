/*
 * Builds and shows a two-button dialog that says licenses did not load in time, with retry and
 * exit actions. It inflates views and shows a dialog, so it must run on the main thread with
 * settings as a live activity context.
 */
package app.wifisecurity.dialog;

import android.app.AlertDialog;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;

import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.dimens.StyleRes;
import app.dimens.ViewIds;

public class LicenseTimeoutDialogRunnable implements Runnable{
    public final SecureWifiSettings settings;

    public LicenseTimeoutDialogRunnable(SecureWifiSettings settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        LayoutInflater inflater = LayoutInflater.from(settings);
        View alertTitle = inflater.inflate(LayoutRes.dialog_title, null);
        View dialogTwoButtons = inflater.inflate(LayoutRes.two_button_dialog, null);
        TextView noLicensesReceived = (TextView)dialogTwoButtons.findViewById(ViewIds.dialog_description);
        // The text resource is parsed as HTML, so any markup in it is rendered instead of shown
        // literally.
        noLicensesReceived.setText(Html.fromHtml(settings.getResources()
                .getString(StringResources.license_load_timeout)));
        final Button tryAgain = (Button)dialogTwoButtons.findViewById(ViewIds.button1);
        tryAgain.setText(settings.getResources()
                .getString(StringResources.retry_button));

        // Because of setCancelable(false) below, a back press or outside tap cannot close the
        // dialog, which leaves these two buttons as the user's only actions.
        final Button exit = (Button)dialogTwoButtons.findViewById(ViewIds.button2);
        exit.setText(settings.getResources()
                .getString(StringResources.exit_button));

        // Set up the dialog with two buttons
        final AlertDialog dialog2 = new AlertDialog.Builder(new ContextThemeWrapper(settings, StyleRes.myDialog))
                .setView(dialogTwoButtons)
                .setCustomTitle(alertTitle)
                .setCancelable(false)
                .show();
        // set button 1 to try again
        tryAgain.setOnClickListener(new RestartClickListener(settings, dialog2));
        // Both listeners are set after show(): the retry handler, set just above, needs the dialog
        // instance that show() returns, while the exit handler receives only settings.
        exit.setOnClickListener(new FinishIfNotSubscribedClickListener(settings));
    }
}
