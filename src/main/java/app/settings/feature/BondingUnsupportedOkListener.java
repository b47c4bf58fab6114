/*
 * Handles OK on the unsupported-bonding dialog. It switches bonding off through setWifiBonding
 * with no filter. Then, if the presenter still has a view, it installs a fresh settings list
 * adapter so the rows are rebuilt.
 */
package app.settings.feature;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.main.settings.SettingsActivity;

import app.di.ProxyController;
import app.ui.callbacks.ViewBindingMarker;

public class BondingUnsupportedOkListener implements DialogInterface.OnClickListener {

    public final ViewBindingMarker context;

    public BondingUnsupportedOkListener(SettingsActivity activity, ViewBindingMarker context) {
        this.context = context;
    }

    @Override public void onClick(DialogInterface desc, int clicked) {
        // The stored context must be a DialogContext, even though the field is typed only as
        // ViewBindingMarker.
        DialogContext context = (DialogContext) this.context;
        ProxyController settings = context.settings;
        settings.setWifiBonding(false, null);

        BondingToggleFilter featureHolder = context.feature;
        FeaturesPresenter encapsulated = featureHolder.presenter;
        // With no view reference, or one that yields null, the setting is still written but the
        // list is left alone.
        FeaturesView view = (FeaturesView) (encapsulated.viewRef != null ? encapsulated.viewRef.get() : null);
        if (view != null) {
            SettingsActivity activity = (SettingsActivity) view;
            SettingsActivity.SettingsListAdapter adapter = new SettingsActivity.SettingsListAdapter(activity, (FeaturesPresenter) activity.getPresenter());
            activity.listView.setAdapter(adapter);
        }
    }
}
