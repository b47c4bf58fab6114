package com.velledex.cacheengine.app.main.settings.feature;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;

import app.prefs.FeatureType;
import app.util.StringUtils;
import app.di.AppContextHolder;
import app.mvp.ToolbarView;
import app.mvp.Presenter;
import app.settings.feature2.SafeWebSettingsFragment;
import app.core.client.screens.main.settings.feature.FeatureSettingsPresenter;
import app.settings.feature2.DataSavingsSettingsFragment;
import app.settings.feature2.SecureWifiSettingsFragment;
import app.settings.feature2.BondingSettingsFragment;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;

/**
 * The activity that host anything necessary for the main screen to configure settings about a featureId. The intent extra needs to have a string value
 * {@link #extraFeatureId} indicating the featureId.
 * 
 */
public class FeatureSettingsActivity extends BaseToolbarActivity implements ToolbarView {
    
  /**
   * This intent string extra value should indicate a supported feature ID.
   */
  private static final String extraFeatureId = "extraFeatureId";
  
  /**
   * The type of the feature whose settings must be modified in this page.
   */
  public FeatureType feature;

  /**
   * Returns the intent used to create this activity.
   *
   * @param context the context to create the new intent
   * @param f the feature ID whose settings this activity will manage
   * @return the intent
   */
  public static Intent createIntent(Context context, FeatureType f) {
    Intent i = new Intent(context, FeatureSettingsActivity.class);
    // The enum name is stored, and onCreate reads it back with FeatureType.valueOf.
    i.putExtra(extraFeatureId, f.name());
    return i;
  }
  
  @Override public void injectDependencies() {
    AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
  }
    
  @Override
  public Presenter createPresenter() {
    return new FeatureSettingsPresenter();
  }

  @Override
  public int getLayoutId() {
    return LayoutRes.activity_title_and_fragment;
  }
  
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    // The intent extra comes first; saved state is used only when the extra is missing or empty.
    String newFeatureId = intent != null ? intent.getStringExtra(extraFeatureId) : null;

    if (StringUtils.isEmpty(newFeatureId) && savedInstanceState != null) {
      newFeatureId = savedInstanceState.getString(extraFeatureId);
    }

    // valueOf throws if no ID was found or the name is not a FeatureType constant.
    this.feature = FeatureType.valueOf(newFeatureId);

    final int fragmentContainer = ViewIds.container;

    // create a new fragment, and replace the existing one
    final Fragment fragment;

    setTitle(String.format(
      LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.featureSettingsPlaceholder.name()),
      FeatureUIConfig.getFeatureDisplayName(feature)
    ));

    // the order follows the declaration order of the feature types
    switch (this.feature.ordinal()) {
      case 0:
        fragment = new SecureWifiSettingsFragment();
        break;

      case 1:
        fragment = new DataSavingsSettingsFragment();
        break;

      case 2:
        fragment = new SafeWebSettingsFragment();
        break;

      case 3:
        fragment = new BondingSettingsFragment();
        break;

      default:
        // An empty fragment still lets the transaction below commit while the activity finishes.
        fragment = new Fragment();

        finishThisActivity(Activity.RESULT_CANCELED);
        break;
    }

    // replace swaps out any fragment already in the container rather than adding a second one.
    getFragmentManager().beginTransaction()
      .replace(fragmentContainer, fragment)
      .commit();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so a recreated activity can find the feature when its intent carries no ID.
    if (feature != null) {
      outState.putString(extraFeatureId, feature.name());
    }
  }
  
  /**
   * The settings page shows no toolbar menu.
   */
  @Override
  public boolean showToolbarMenu() {
    return false;
  }
}
