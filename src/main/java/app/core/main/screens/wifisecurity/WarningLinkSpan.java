package app.core.main.screens.wifisecurity;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.common.config.MoboConfigInstance;

/**
 * The link in the unsecured-network warning: opens the configured questions-and-answers page.
 */
public class WarningLinkSpan extends ClickableSpan {
    public final UnsecuredWifiNetworkActivity activity;

    public WarningLinkSpan(UnsecuredWifiNetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        // The link is read from the config on every click, so a config change applies without
        // rebuilding the span.
        String url = MoboConfigInstance.get().getGlobal().getExternalLinks().getFaqs();
        // A missing or empty link makes the click do nothing.
        if (url != null && !url.isEmpty()) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
