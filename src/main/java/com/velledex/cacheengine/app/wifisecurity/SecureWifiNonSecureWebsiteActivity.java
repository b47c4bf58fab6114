/*
 * Shows the Secure Wi-Fi down notification screen with a message that a given website cannot be
 * protected. onCreate reads the site from the "website" extra, and the message formats it into a
 * localized HTML template. Both buttons only dismiss the notification. The proceed slot is
 * labelled with the goBack string, and the disconnect slot with the proceed string.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.velledex.common.config.LocalizedTextConfig;

public class SecureWifiNonSecureWebsiteActivity extends SecureWifiDownNotificationActivity {

  public String website;

  @Override
  public View.OnClickListener proceedClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissNotification();
      }
    };
  }

  @Override
  public String proceedButtonText() {
    return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.goBack.name());
  }

  @Override
  public View.OnClickListener disconnectClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissNotification();
      }
    };
  }

  @Override
  public String disconnectButtonText() {
    return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.proceed.name());
  }

  @Override
  public CharSequence secureWifiDownMessage() {
    String message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureWifiCantProtectSite.name());

    // The site name is substituted into the localized template, and the result is parsed as HTML,
    // so markup in the template is rendered.
    String content = String.format(message, website);
    return Html.fromHtml(content);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent != null) {
      final String siteExtra = intent.getStringExtra("website");
      // A missing extra becomes an empty string; if there is no intent at all, website stays null
      // and the log shows "null".
      website = siteExtra != null ? siteExtra : "";
    }


    LOGGER.warn("Non-secured website: " + website);
  }

}
