package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The help screen, as the main screen's menu opens it under the app's start: "Report a problem"
 * opens the support request screen, which opens with its form; the online documentation link opens
 * the page that the bundled config names.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void reportAProblemOpensTheSupportRequestForm() {
        Application app = RuntimeEnvironment.getApplication();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();

        Preference report = help.findPreference("pref_problem_report");
        // The click goes through the preference screen's item handler at the preference's
        // position, as a tap in the list would.
        help.getPreferenceScreen().onItemClick(null, null, indexOf(help, report), 0);

        Intent started = shadowOf(help).getNextStartedActivity();
        assertEquals(SendSupportRequestActivity.class.getName(), started.getComponent().getClassName());
        SendSupportRequestActivity support = Robolectric.buildActivity(SendSupportRequestActivity.class, started).setup().get();
        // The support screen counts as opened with its form when both the submit button and the
        // description field are bound.
        assertNotNull(support.submitButton);
        assertNotNull(support.descriptionEdit);
    }

    @Test
    public void onlineDocumentationOpensTheConfiguredPage() {
        Application app = RuntimeEnvironment.getApplication();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
        help.getPreferenceScreen().onItemClick(null, null, indexOf(help, help.findPreference("onlineDocumentation")), 0);

        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // This URL is the one the bundled config names; changing that config changes this
        // expectation.
        assertEquals("https://www.appvendor.example/help/", browser.getDataString());
    }

    /**
     * Finds the preference's row by identity in the root adapter, so the index stays right when
     * entries move; fails the test if the preference is not listed.
     */
    private static int indexOf(HelpActivity help, Preference preference) {
        android.widget.ListAdapter adapter = help.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + preference.getKey());
    }
}
