/*
 * Shows the top-level settings as a list whose rows come from a FeaturesPresenter: an optional
 * global on/off row at position 0 when the presenter reports support, then one row per entry in
 * the presenter's feature list. onCreate injects the five service fields, which createPresenter
 * passes straight into the FeaturesPresenter. onResume builds a fresh SettingsListAdapter over
 * that presenter and sets it on the list found in bindViews. Each row is colored from the
 * presenter's branding config and given listener objects that carry the presenter and the row's
 * feature, while showTurnOffConfirmation reports the user's yes or no through a ToggleListener.
 */
package com.velledex.cacheengine.app.main.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.FeatureType;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.di.ProxyController;
import app.ui.tint.ThemeColors;
import app.ui.callbacks.ToggleListener;
import app.mvp.Presenter;
import app.settings.feature.FeaturesPresenter;
import app.settings.feature.FeaturesView;
import app.settings.feature.FeatureViewHolder;
import app.settings.feature.GlobalFeatureViewHolder;
import app.settings.feature.GlobalToggleListener;
import app.settings.feature.SettingsIconClickListener;
import app.settings.feature.LearnMoreClickListener;
import app.settings.feature.FeatureToggleListener;
import app.cache.manager.ProxyControlBase;
import app.cache.forwarding.ConnectionController;
import app.setup.model.FeatureController;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;

import java.util.Objects;

import javax.inject.Inject;

/**
 * The main settings page, which shows all the top-level settings including the feature configuration ones.
 * 
 */
public class SettingsActivity extends BaseToolbarActivity implements FeaturesView {

  /**
   * The list view showing the settings entries.
   */
  public ListView listView;
  /**
   * Set by injectMainSettingsActivity in onCreate; createPresenter hands all five to
   * FeaturesPresenter in this order, so they must be injected before the presenter is built.
   */
  @Inject public PreferencesApi settingsStore;
  @Inject public ConnectionController preferenceStore;
  @Inject public ProxyController featureToggler;
  @Inject public ProxyControlBase navigator;
  @Inject public FeatureController eventTracker;

  @Override public void bindViews() {
    super.bindViews();
    // onResume sets the adapter on this reference, so the list must be bound before the activity
    // resumes.
    listView = (ListView) findViewById(ViewIds.list_view);
  }

  /**
   * An UI brought up when the user is about to turn off a feature.
   *
   * @param featureName name of the feature
   * @param listener the listener to process the action
   */
  public void showTurnOffConfirmation(String featureName, final ToggleListener listener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    // The title is an empty string, so the feature name appears only in the message.
    builder.setTitle("");

    // question confirmation
    String message = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.turnOffConfirmation.name()),
      featureName
    );

    // The message is the localized turnOffConfirmation template with featureName filled in by
    // String.format, which throws if the template asks for more than one argument.
    builder
      .setMessage(message)
      .setIcon(android.R.drawable.ic_dialog_alert);

    // "yes" action
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // Confirming reports true before dismissing, and cancel below reports false; dismissing
        // the dialog any other way, such as with back, calls neither.
        listener.onToggled(true);
        dialog.dismiss();
      }
    });

    // "no" action
    builder.setNegativeButton(
      android.R.string.cancel,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {

          // cancelled
          listener.onToggled(false);

          dialog.dismiss();
        }
      }
    );

    // Colors are applied to the Dialog returned by show(), using the global branding config rather
    // than the presenter's.
    final Dialog dialog = builder.show();
    ThemeColors.applyDialogColors(dialog, MoboConfigInstance.get().getGlobal().getBrandingConfig(), true, true, true);

  }

  @Override
  public Presenter createPresenter() {

    // onResume casts getPresenter() back to FeaturesPresenter, so this must keep returning that
    // type.
    return new FeaturesPresenter(
      settingsStore,
      preferenceStore,
      featureToggler,
      navigator,
      eventTracker
    );
  }

  @Override public int getLayoutId() {
    return LayoutRes.activity_settings_main;
  }

  /**
   * The list adapter to build the entries of the settings page.
   */
  public static class SettingsListAdapter extends ArrayAdapter<FeatureType> {

    /**
     * The only source of the adapter's data: row count, items and on/off states are read from it
     * on every call.
     */
    public FeaturesPresenter presenter;

    /**
     * Creates a new SettingsListAdapter.
     *
     * @param context the current context
     */
    public SettingsListAdapter(Context context, FeaturesPresenter presenter) {
      // No items are passed in, and getCount and getItem are overridden, so ArrayAdapter's own
      // item list is never used here.
      super(context, LayoutRes.item_setting_main);
      this.presenter = presenter;
    }

    @Override public FeatureType getItem(int position) {

      // Position 0 maps to null when the global row is shown, and feature positions shift down by
      // one. With support and features [A, B], 0 gives null, 1 gives A and 2 gives B; without
      // support, 0 gives A.
      boolean hasGlobalToggle = position == 0 && presenter.isSupported();

      return hasGlobalToggle ? null:
        presenter.features.get(position - (presenter.isSupported() ? 1:0));
    }

    @Override public int getViewTypeCount() {
      // Type 0 is the global row and type 1 a feature row. Both are always counted.
      return 2;
    }

    @Override public int getItemViewType(int position) {

      Objects.requireNonNull(presenter);
      // Returning 0 only for the global row lets ListView recycle feature rows among themselves,
      // so a feature position never receives a global row as convertView.
      return position == 0 && presenter.isSupported() ? 0:1;
    }

    @Override public int getCount() {
      // One extra row for the global toggle when supported: three features give a count of 4, or 3
      // without support.
      return presenter.features.size() + (presenter.isSupported() ? 1:0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      boolean displayGlobalToggle = position == 0 && presenter.isSupported();

      // if the global-enable-ui is displayed
      if (displayGlobalToggle) {

        final View rowView;
        final GlobalFeatureViewHolder holder;

        // The global row ignores convertView and is inflated anew on every call, so it carries no
        // tag or holder to reuse.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        rowView = inflater.inflate(LayoutRes.item_setting_global, parent, false);

        holder = new GlobalFeatureViewHolder(rowView);

        String title = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.globalEnableDisable.name()),
          presenter.adapterHost.getAppName()
        );
        holder.titleView.setText(title);
        // Color.parseColor throws IllegalArgumentException for a malformed hex value, so every
        // branding color read here must be a valid color string.
        holder.titleView.setTextColor(Color.parseColor(presenter.getBrandingConfig2().getForegroundColorHex()));

        // The switch shows presenter.isEnabled() at bind time; the GlobalToggleListener set below
        // ties it back to the presenter.
        holder.enableSwitch.setChecked(presenter.isEnabled());

        // the on/off label is looked up but not shown
        if (presenter.isEnabled()) {
          LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.globalBtnOn.name());
        } else {
          LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.globalBtnOff.name());
        }

        BrandingConfig config = presenter.getBrandingConfig2();
        ThemeColors.tintSwitch(holder.enableSwitch,
          Color.parseColor(config.getSettingActiveColorHex()),
          Color.parseColor(config.getSettingInactiveColorHex())
        );

        int dividerColor = Color.parseColor(config.getForegroundLineDividerColorHex());
        holder.topDivider.setBackgroundColor(dividerColor);
        holder.bottomDivider.setBackgroundColor(dividerColor);

        holder.toggleListener = new GlobalToggleListener(presenter);

        return rowView;
      }

      final View rowView;

      final FeatureViewHolder holder;

      // A new feature row stores its FeatureViewHolder as the tag, and a recycled convertView,
      // always a feature row per getItemViewType, gets its holder back from that tag.
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        rowView = inflater.inflate(LayoutRes.item_setting_main, parent, false);

        holder = new FeatureViewHolder(rowView);
        rowView.setTag(holder);

      } else {
        rowView = convertView;
        holder = (FeatureViewHolder) rowView.getTag();
      }

      final FeatureType feature = getItem(position);

      if (feature != null) {

        // Display-name and description keys from FeatureUIConfig are turned into text through the
        // presenter's adapterHost.
        String name = presenter.adapterHost.resolveValue(FeatureUIConfig.getFeatureDisplayName(feature));
        holder.titleView.setText(name);
        String description = presenter.adapterHost.resolveValue(FeatureUIConfig.getFeatureDescription(feature));
        holder.descriptionView.setText(description);

        BrandingConfig config = presenter.getBrandingConfig2();
        holder.titleView.setTextColor(Color.parseColor(config.getForegroundColorHex()));
        holder.descriptionView.setTextColor(Color.parseColor(config.getForegroundColorHex()));

        // tint the settings icon with the foreground color
        int iconColor = Color.parseColor(config.getForegroundColorHex());
        Drawable icon = holder.settingsIcon.getDrawable();
        if (icon != null) {
          holder.settingsIcon.setImageDrawable(f.e.a.d.d.o.r.b.y0(icon, iconColor));
        }

        String dividerColorHex = config.getForegroundLineDividerColorHex();
        holder.topDivider.setBackgroundColor(Color.parseColor(dividerColorHex));
        holder.bottomDivider.setBackgroundColor(Color.parseColor(dividerColorHex));

        holder.learnMoreView.setTextColor(Color.parseColor(config.getButtonEnabledTextColorHex()));

        ThemeColors.tintSwitch(holder.enableSwitch,
          Color.parseColor(config.getSettingActiveColorHex()),
          Color.parseColor(config.getSettingInactiveColorHex())
        );

        // Without a feature config the icon stays visible. Learn-more below also stays visible
        // then.
        boolean hideSettings = false;
        try {
          hideSettings = presenter.getGlobalConfig().getFeatureUI().getConfig(feature).isHideAppBarSettings();
        } catch (WrappedException ex) {
          // without a feature config the settings icon stays visible
        }
        // The settings icon uses GONE, giving up its space, while the switch and learn-more link
        // below use INVISIBLE and keep theirs.
        holder.settingsIcon.setVisibility(!hideSettings ? View.VISIBLE : View.GONE);

        // The per-feature switch appears only when the presenter reports support; otherwise it is
        // hidden but still takes up its space.
        holder.enableSwitch.setVisibility(presenter.isSupported() ? View.VISIBLE : View.INVISIBLE);

        holder.learnMoreView.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.learnMore.name()));
        try {
          // The feature config is looked up again; a WrappedException here shows the link,
          // matching the icon's fallback above.
          boolean showLearnMore = !presenter.getGlobalConfig().getFeatureUI().getConfig(feature).isHideSettingsLearnMore();
          holder.learnMoreView.setVisibility(showLearnMore ? View.VISIBLE : View.INVISIBLE);
        } catch (WrappedException ex) {
          holder.learnMoreView.setVisibility(View.VISIBLE);
        }

        // the order follows the declaration order of the feature types
        switch (feature.ordinal()) {
          case 0:
            // Each case reads one flag from presenter.settings by ordinal, so reordering the
            // FeatureType constants changes which flag a row shows; an ordinal above 3 leaves the
            // switch as it was, which on a recycled row is the previous feature's state.
            holder.setEnabledSilently(presenter.settings.isSecureWifiActive());
            break;

          case 1:
            holder.setEnabledSilently(presenter.settings.isOptimizationActive());
            break;

          case 2:
            holder.setEnabledSilently(presenter.settings.isBlockingActive());
            break;

          case 3:
            holder.setEnabledSilently(presenter.settings.isLoadBalancingActive());
            break;

          default:
            break;
        }

        // Fresh listeners are stored on every bind, replacing any left on a recycled holder, so a
        // reused row acts on its current feature.
        holder.settingsListener = new SettingsIconClickListener(presenter, feature);

        holder.learnMoreListener = new LearnMoreClickListener(presenter, feature);
        holder.toggleListener = new FeatureToggleListener(presenter, feature);
      }

      return rowView;
    }
  }

  /**
   * The settings page shows no toolbar menu.
   */
  @Override
  public boolean showToolbarMenu() {
    return false;
  }

  @Override public void onResume() {

    super.onResume();

    // set the list adapter
    SettingsListAdapter settingsListAdapter = new SettingsListAdapter(this, (FeaturesPresenter) getPresenter());
    // A new adapter on every resume rebuilds all rows, so they show the presenter's state as of
    // that resume.
    listView.setAdapter(settingsListAdapter);
  }

  @Override public void onCreate(Bundle bundle) {
    // Injection runs after super.onCreate(bundle) and fills the fields that createPresenter reads;
    // the title comes from the localized configure string.
    super.onCreate(bundle);
    ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent()).
            injectMainSettingsActivity(this);
    setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.configure.name()));
  }
}
