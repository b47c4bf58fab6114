package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: Robolectric creates the Application from the manifest, the launcher
 * activity opens; what it shows is printed and a screenshot is saved to target/screenshots/launcher.png.
 * README: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void applicationStartsAndLauncherShowsItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VpnApplication);

        // The test follows whichever activity the manifest's launcher filter names, so changing
        // the launcher in the manifest needs no change here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, resume and makes the window visible, so the decor view is
        // attached and laid out before its text is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        collectText(root, shown);
        System.out.println("Launcher " + launcher.getSimpleName() + " shows: " + shown);
        assertFalse("the launcher shows no text", shown.isEmpty());

        // createBitmap throws on a width or height of 0, which an unmeasured view reports; the max
        // keeps the bitmap at least 1x1.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/launcher.png");
        // FileOutputStream fails when the folder is missing, as it is on a clean build.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void collectText(View view, List<String> shown) {
        // A hidden or gone view is skipped with its whole subtree, so its text never counts as
        // shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty labels are left out, so a screen of blank TextViews still fails the non-empty
        // assertion.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), shown);
            }
        }
    }
}
