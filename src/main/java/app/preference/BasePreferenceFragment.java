package app.preference;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.cache.manager.ProxyControlBase;

import javax.inject.Inject;

/**
 * A preference screen whose titles and links come from the configuration, with the app's
 * placeholders (such as %%APPNAME%%) filled in.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

    /**
     * Must be injected before either setter runs; both call resolveValue to fill placeholders such
     * as %%APPNAME%%.
     */
    @Inject
    public ProxyControlBase formatter;

    /** Sets the title, placeholders filled; a missing preference or title is left alone. */
    public void setTitleText(Preference preference, String title) {
        if (preference != null && title != null) {
            preference.setTitle(formatter.resolveValue(title));
        }
    }

    /** Makes the preference open the address in the browser; an empty address is left alone. */
    public void setLinkUrl(Preference preference, String url) {
        // Placeholders are filled before parsing. A null or empty address keeps whatever intent
        // the preference already had.
        if (preference != null && url != null && !url.isEmpty()) {
            preference.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(formatter.resolveValue(url))));
        }
    }
}
