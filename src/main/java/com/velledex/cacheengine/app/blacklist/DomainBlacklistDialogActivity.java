/*
 * Abstract activity that asks the user whether to proceed to or block a domain; subclasses decide
 * how blockDomain and allowDomain deliver the answer. onCreate injects categoryLookup and reads
 * the domain and an optional request id from the launching intent. onResume then builds a
 * non-cancelable dialog once, naming the category looked up for the domain. Either button sets
 * userProceeded before calling the subclass hook and finishing. If the activity pauses without a
 * choice, it calls allowDomain(true) and finishes.
 */
package com.velledex.cacheengine.app.blacklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.logging.LoggerProvider;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.core.res.R;
import app.device.identity.BlacklistStore;
import app.util.FormatHelper;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * This activity creates and handles the behavior of the dialog for a blacklisted domain. It
 * prompts the user to allow or block the domain.
 */
public abstract class DomainBlacklistDialogActivity extends Activity {
  public static final Logger LOGGER =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(DomainBlacklistDialogActivity.class.getName());
  /**
   * Set after the first show so that later onResume calls do not open a second dialog.
   */
  public boolean dialogShown = false;
  /**
   * Set by either dialog button; onPause uses it to tell an explicit choice apart from leaving the
   * screen.
   */
  public boolean userProceeded = false;
  public String domain = null;
  /**
   * Stays null when the intent has no request_id extra.
   */
  public Integer requestId = null;
  public FeatureUIConfig.SafeWebFeatureUIConfig safeWebConfig;
  @Inject
  public BlacklistStore categoryLookup;
  /**
   * Blocks the connection to the blacklisted domain.
   */
  public abstract void blockDomain();
  /**
   * Unblocks the connection to the blacklisted domain.
   */
  public abstract void allowDomain(boolean temporary);
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext())
        .getComponent()).injectDomainBlacklistActivity(this);
    safeWebConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSafeWebFeatureUI();
    setContentView(R.layout.unsecured_wifi_network_activity);
    Intent caller = getIntent();
    if (caller != null) {
      domain = caller.getStringExtra("domain");
      // -1 is the default for a missing extra, so an explicit request id of -1 is also treated as
      // absent.
      int requestIdVal = caller.getIntExtra("request_id", -1);
      if (requestIdVal != -1) {
        requestId = requestIdVal;
      }
      FormatHelper.logWithDomain(FormatHelper.startMessage("onCreate: domain="), domain, LOGGER);
    }
  }
  @Override
  public void onPause() {
    super.onPause();
    // Leaving without answering counts as a temporary allow, and the activity finishes.
    if (!userProceeded) {
      allowDomain(true);
      finish();
    }
  }
  @Override
  public void onResume() {
    super.onResume();
    if (dialogShown) {
      return;
    }
    // With no domain, no dialog is shown, and the next pause still calls allowDomain(true).
    if (domain == null || domain.isEmpty()) {
      return;
    }
    // Falls back to the default category when the lookup throws SQLException or returns any other
    // ordinal.
    String category =  getString(R.string.default_safe_web_category);
    try {
      // Category ordinals: 1 malware, 2 phishing, 3 porn
      switch (categoryLookup.getCategories(domain).ordinal()) {
        case 1:
          category = getString(R.string.safe_web_category_malware);
          break;
        case 2:
          category = getString(R.string.safe_web_category_phishing);
          break;
        case 3:
          category = getString(R.string.safe_web_category_porn);
          break;
        default:
          category = getString(R.string.default_safe_web_category);
          break;
      }
    } catch (SQLException e) {
      LOGGER.warn("Error looking up domain category", e);
    }

    // Make dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
        R.style.myDialog));
    // The domain is HTML-escaped because the whole formatted prompt goes through Html.fromHtml.
    // Because the dialog is not cancelable, its two buttons are the only way to dismiss it.
    builder.setTitle(R.string.block_dialog_header)
      .setMessage(Html.fromHtml(String.format(
                getString(R.string.block_dialog_prompt),
                CacheUtilities.getApplicationName(this),
                safeWebConfig.getFeatureName(),
                category,
                TextUtils.htmlEncode(domain))))
            .setPositiveButton(R.string.block_dialog_proceed_button,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            userProceeded = true;
            allowDomain(false);
            finish();
          }
        })
      .setNegativeButton(R.string.block_dialog_block_button,
          new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          userProceeded = true;
          blockDomain();
          finish();
        }
      }).setCancelable(false);
    builder.show();
    dialogShown = true;
  }
}
