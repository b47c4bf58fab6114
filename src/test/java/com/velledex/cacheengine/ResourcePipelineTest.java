package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources that aapt linked reach the app under Robolectric, under every R package the code names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {
    @Test
    public void appResourcesResolveThroughEachGeneratedR() {
        Application context = RuntimeEnvironment.getApplication();
        // The test runs under the app's package, which every R class below must resolve against.
        assertEquals("com.velledex.cacheengine", context.getPackageName());
        // Equal ids show both generated R classes were linked with the same resource ids.
        assertEquals(R.string.app_name, app.core.R.string.app_name);
        assertEquals(context.getString(R.string.app_name), context.getString(app.core.res.R.string.app_name));
        // A library attribute resolves to its entry name, so library resources were linked as
        // well.
        assertEquals(context.getResources().getResourceEntryName(androidx.appcompat.R.attr.colorPrimary), "colorPrimary");
    }
}
