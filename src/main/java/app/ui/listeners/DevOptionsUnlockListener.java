/*
 * Counts taps on a help preference in the activity's developerMode counter and unlocks developer
 * options on the tap that brings the counter to 8.
 */
package app.ui.listeners;

import android.preference.Preference;
import android.widget.Toast;

import com.velledex.cacheengine.app.misc.HelpActivity;

import app.prefs.PrefKey;
import app.util.FormatHelper;

public class DevOptionsUnlockListener implements Preference.OnPreferenceClickListener
{
    public final HelpActivity activity;

    public DevOptionsUnlockListener(final HelpActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // The counter stops rising at 8. Counts 5 to 7 show how many taps remain, so the toast
        // reads 2 away at count 6. When the count reaches 8 it is raised to 9 and saved under
        // DEVELOPER_MODE. After that, later taps match no branch and nothing is saved again.
        if (activity.developerMode < 8)
            activity.developerMode++ ;
        
        if (activity.developerMode > 4 && activity.developerMode < 8) 
        {
            Toast.makeText(activity.getApplicationContext(),
                FormatHelper.newBuilder("You are now ").append(8 - activity.developerMode).append(" away from unlocking dev options.").toString(),
                Toast.LENGTH_SHORT).show();
        }
        if (activity.developerMode == 8)
        {
            activity.developerMode++ ;
            activity.settingsStore.setInt(PrefKey.DEVELOPER_MODE, activity.developerMode);
        }
        return true;
    }
}
