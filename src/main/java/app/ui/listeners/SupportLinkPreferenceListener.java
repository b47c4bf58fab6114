package app.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.velledex.cacheengine.app.misc.HelpActivity;

import app.cache.manager.ProblemReportSender;

/**
 * Opens the web page mapped to a link key.
 */
public class SupportLinkPreferenceListener implements Preference.OnPreferenceClickListener
{
    public final HelpActivity activity;
    public final String key;

    /**
     * Creates listener.
     * 
     * @param activity  parent activity
     * @param key       link key to map to URL
     */
    public SupportLinkPreferenceListener(HelpActivity activity, String key)
    {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Sends a silent problem report before opening the link
        ProblemReportSender.sendReportAsync("Menu Support silent PR", activity.settingsStore, activity.analytics, activity.deepLinkHandler, null, activity.sessionManager);

        // The key is resolved to a URL at click time, so later URL changes apply without
        // rebuilding the listener.
        String url = activity.titleResolver.getUrl(key);
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(url));
        activity.startActivity(browser);
        
        return true;
    }
}
