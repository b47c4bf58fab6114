/*
 * Abstract base screen for a single feature, showing an on/off button, an icon area, a heading and
 * a description, while subclasses supply the layout, title, feature configuration and the reaction
 * to a toggle. onCreate injects the dependencies, inflates the subclass layout and sets up the
 * toolbar. The toolbar uses back-navigation mode or logo mode depending on whether more than one
 * feature is displayed, and onBackPressed and onCreateOptionsMenu check the same count. Button
 * state lives in buttonOn: turning on takes effect at once, but turning off first asks for
 * confirmation, and the subclass is notified only of changes that go through. A preference relay
 * is passed to eventBus.onSuccess on resume and to eventBus.onError on pause.
 */
package com.velledex.cacheengine.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PreferencesApi;
import app.datausage.stats.DataUsageStats;
import app.di.AppContextHolder;
import app.di.PreferenceChangeRelay;
import app.di.AppSubcomponent2;
import app.di.ProxyController;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyStateListener;
import app.welviza.WelviZaScreen;
import app.ui.tint.ThemeColors;
import app.core.res.R;
import app.logging.LoggerProvider;
import f.g.q.j.session.SessionManager;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.client.ClientInfo;
import app.json.JsonParser;
import app.cache.usage.CacheBackend;
import app.cache.usage.ResponseHandler;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class SimpleBaseActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final Logger LOGGER =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SimpleBaseActivity.class.getSimpleName());

    /**
     * Filled by injectBaseActivity in onCreate; this and every other injected field is null until
     * then.
     */
    @Inject
    public ClientInfo clientContext;
    @Inject
    public PreferencesApi moboSharedPrefs;
    @Inject
    public SessionManager objectStoreManager;
    @Inject
    public CacheBackend cacheUsage;
    @Inject
    public ResponseHandler eventBus;
    @Inject
    public DaoProvider dataUsageDataSourceFactory;
    @Inject
    public SessionProvider domainBlacklistDataSourceFactory;
    @Inject
    public NetworkStateController serviceManagerState;
    @Inject
    public ProxyController featureManager;
    /**
     * Used in onCreate to resolve the configured description text before its placeholders are
     * replaced.
     */
    @Inject
    public ProxyControlBase uiHelper;
    @Inject
    public ProxyStateListener platformRestrictions;
    @Inject
    public JsonParser jsonParser;
  public TextView description;
  public ImageView firstIcon;
  public TextView firstIconTextLarge;
  public TextView firstIconTextSmall;
  /**
   * Mirrors what the button shows. Only setOnOffButtonOn and setOnOffButtonOff change it, and the
   * click listener reads it to choose between turning on directly and asking for confirmation.
   */
  public boolean buttonOn;
  /**
   * Wraps this activity; created in onCreate and handed to eventBus in onResume and onPause.
   */
  public PreferenceChangeRelay listenerAdapter;
  public Button onOffButton;
  public TextView activityHeading;
  /**
   * Shared by both buttons of the turn-off dialog. Only the positive button acts, so answering no
   * leaves the button on and the subclass is not told anything.
   */
  public DialogInterface.OnClickListener buttonOffListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        setOnOffButtonOff();
        // buttonOn has just been cleared, so the subclass always receives false here.
        onButtonStateChanged(buttonOn);
      }
    }
  };
  /**
   * With more than one feature displayed, back finishes this activity directly; otherwise the
   * default back handling runs.
   */
  @Override
  public void onBackPressed(){
    if (MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() > 1) {
      finish();
    } else {
      super.onBackPressed();
    }
  }
    /**
     * The button starts as off until a subclass calls setOnOffButtonOn.
     */
    public SimpleBaseActivity() {
        buttonOn = false;
    }

  /**
   * Get the units as a string array.
   *
   * @return the data units
   */
  public String[] getDataUnits() {
    // Builds a new array in the iteration order of DataUsageStats.UNITS; onCreate passes it to
    // UIHelper.replacePlaceholders.
    return DataUsageStats.UNITS.toArray(new String[0]);
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, then the component injects this activity. clientContext and
        // uiHelper are used further down and must be injected before that point.
        super.onCreate(savedInstanceState);
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext())
                .getComponent()).injectBaseActivity(this);
        listenerAdapter = new PreferenceChangeRelay(this);
        // The subclass layout must contain every id looked up below: root, toolbar with
        // logo_image, appbar_layout, the simple_parent_activity views and description.
        setContentView(getContentView());
        View rootView = findViewById(R.id.root);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageView toolbarImage = (ImageView) mToolbar.findViewById(R.id.logo_image);
        mToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_action_more_vert));
        // With several features: no logo, the subclass title and a back arrow. With one: no
        // navigation icon, an empty title and a logo image chosen from clientContext.
        if (MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() > 1) {
          toolbarImage.setVisibility(View.GONE);
          mToolbar.setTitle(getBaseTitle());
          mToolbar.setNavigationIcon(R.drawable.ic_action_previous);
        } else {
          mToolbar.setNavigationIcon(null);
          mToolbar.setTitle("");
          toolbarImage.setVisibility(View.VISIBLE);
          toolbarImage.setImageResource(WelviZaScreen.getContrastTextColor(clientContext));
        }

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        ThemeColors.applyAppBarBackground(appBarLayout);

        // Use the toolbar as the app bar
        setSupportActionBar(mToolbar);
        // The arrow goes through onBackPressed, so the multi-feature rule above applies to it as
        // well.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onBackPressed();
          }
        });

        // Color.parseColor throws IllegalArgumentException for a hex string it cannot parse, which
        // would abort onCreate.
        int featureBackgroundColor = Color.parseColor(MoboConfigInstance.get().getGlobal()
                .getBrandingConfig().getFeatureBackgroundColorHex());
        rootView.setBackgroundColor(featureBackgroundColor);
        firstIcon = (ImageView) findViewById(R.id.simple_parent_activity_icon);
        firstIconTextLarge = (TextView) findViewById(R.id.simple_parent_activity_textview_big);
        firstIconTextSmall = (TextView) findViewById(R.id.simple_parent_activity_textview_small);
        description = (TextView) findViewById(R.id.description);
        activityHeading = (TextView)findViewById(R.id.simple_parent_activity_heading);
        activityHeading.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.inTheLast30Days.name()));

        // The description is either hidden or built in two passes: uiHelper.resolveValue first,
        // then placeholders filled from the data unit names.
        if(getFeatureUIConfig().isHideDescOnFeaturePage()) {
          description.setVisibility(View.GONE);
        } else {
          description.setVisibility(View.VISIBLE);
          String descriptionStr = getFeatureUIConfig().getDescription();
          descriptionStr = uiHelper.resolveValue(descriptionStr);

          descriptionStr = UIHelper.replacePlaceholders(
              descriptionStr, getDataUnits());

          description.setText(descriptionStr);
        }

        onOffButton = (Button) findViewById(R.id.simple_parent_activity_button);
        onOffButton.setElevation(3);
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              // Turning off waits for confirmation in showOffAlert. Turning on applies at once and
              // the subclass receives true.
              if (buttonOn) {
                showOffAlert();
              } else {
                setOnOffButtonOn();
                onButtonStateChanged(buttonOn);
              }

            }
        });

    }

    /**
     * Launches the settings activity.
     */
    public abstract void startSettingsActivity();

    /**
     * Invoked by the button's click listener. Subclasses should respond to whatever action is taken
     * when the button is clicked.
     *
     * @param buttonState The new state of the button, after performing its toggle. True if the
     * button is "on", false otherwise.
     */
    public abstract void onButtonStateChanged(boolean buttonState);

    /**
     * Read each time button text, the description or the dialog title is needed, so it must return
     * a usable value from onCreate onward.
     */
    public abstract FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig();

    /**
     * Layout resource id that onCreate inflates.
     */
    public abstract int getContentView();

    /**
     * Shown as the toolbar title only when more than one feature is displayed.
     */
    public abstract String getBaseTitle();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      GlobalConfig featureSetConfig = MoboConfigInstance.get().getGlobal();
      if (featureSetConfig.getFeatureUI().getNumberFeaturesDisplayed() >1) {
        // Returning false shows no options menu in multi-feature mode.
        return false;
      }
      MenuConfig menuConfig = featureSetConfig.getMenuConfig();
      int menu_to_inflate;

      // Send-PR-only takes priority. Help-only is honoured only while developer mode is off;
      // otherwise the full activity_welviza menu is used.
      if (featureSetConfig.getMenuConfig().isSendPROnly()) {
        menu_to_inflate = R.menu.pr_only;
      } else {
        if (menuConfig.isHelpOnly() && !moboSharedPrefs.isDeveloperMode()) {
          menu_to_inflate = R.menu.help_only;
        } else {
          menu_to_inflate = R.menu.activity_welviza;
        }
        }

      getMenuInflater().inflate(menu_to_inflate, menu);

      // findItem returns null when the inflated menu lacks this id, so the localized title is set
      // only where the item exists.
      final MenuItem item = menu.findItem(R.id.action_report_problem);
      if (item != null) {
        item.setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.reportProblem
            .name()));
      }
      return true;
    }

    /**
     * Every item reports as handled, recognised or not. Report-problem opens whatever activity
     * class clientContext supplies, and home goes through onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

      if (id == R.id.action_settings) {
        startSettingsActivity();
      } else if (id == R.id.action_help) {
        Intent addIntent = new Intent(this, HelpActivity.class);
        startActivity(addIntent);
      } else if (id == R.id.action_debug) {
        Intent debugActivityIntent = new Intent(this, DebugActivity.class);
        startActivity(debugActivityIntent);
      } else if (id == R.id.action_connection_monitor) {
        Intent connectionMonitorIntent = new Intent(this, ConnectionMonitorActivity.class);
        startActivity(connectionMonitorIntent);
      } else if (item.getItemId() == R.id.action_report_problem) {
        startActivity(new Intent(this, clientContext.getProviderClass()));
      } else if (item.getItemId() == android.R.id.home) {
        onBackPressed();
      }

        return true;
    }

    @Override
    public void onPause() {
        // The relay is handed to onError before the superclass pauses, mirroring onResume, which
        // hands it to onSuccess after the superclass resumes.
        eventBus.onError(listenerAdapter);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus.onSuccess(listenerAdapter);
    }


    /**
     * Does nothing here; subclasses may override it to react to preference changes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Changes only the look and the flag; it does not call onButtonStateChanged, so callers that
     * need notification call it themselves.
     */
    public void setOnOffButtonOff() {
      ThemeColors.applyButtonState(onOffButton, false);
      onOffButton.setText(getFeatureUIConfig().getDisabledButtonText());
      buttonOn = false;
    }

  /**
   * Like setOnOffButtonOff but for the on state; it also does not notify the subclass.
   */
  public void setOnOffButtonOn() {
    ThemeColors.applyButtonState(onOffButton, true);
    onOffButton.setText(getFeatureUIConfig().getEnabledButtonText());
    buttonOn = true;
  }

  /**
   * The localized confirmation string is used as a format pattern with the feature title as its
   * argument. Both answers go to buttonOffListener, and the branding colours are applied to the
   * dialog once it is shown.
   */
  public void showOffAlert() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.turnOffConfirmation
                .name()), getFeatureUIConfig().getFeatureTitle()))
            .setPositiveButton(getString(android.R.string.yes), buttonOffListener)
            .setNegativeButton(getString(android.R.string.no), buttonOffListener);
    AlertDialog dialog = builder.show();
    ThemeColors.applyDialogColors(dialog, MoboConfigInstance.get().getGlobal().getBrandingConfig(),
        false, false, true);
  }
}
