package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.vpn.FreshStart;
import com.velledex.cacheengine.vpn.VpnApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.RollingFileAppender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;

/** The rolling log file as the app's start (CacheUtilities.initApplication) sets it up. */
@RunWith(RobolectricTestRunner.class)
public class BaseLoggingStartTest {

    @Test
    public void startWritesTheAppsLoggersToTheRollingLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FreshStart.run relies on Robolectric creating the app's own application class, so that
        // is checked first.
        assertTrue(app instanceof VpnApplication);
        FreshStart.run();
        RollingFileAppender file = null;
        // Only the last rolling file appender on the root logger is kept; appenders of other types
        // are skipped.
        for (Enumeration<?> e = org.apache.log4j.Logger.getRootLogger().getAllAppenders(); e.hasMoreElements(); ) {
            Appender appender = (Appender) e.nextElement();
            if (appender instanceof RollingFileAppender) {
                file = (RollingFileAppender) appender;
            }
        }
        assertNotNull("the start adds a rolling file appender", file);
        // Canonical paths, so two different spellings of the same file still compare equal.
        assertEquals(new File(CacheUtilities.getLogFileName(app, "mobo.log")).getCanonicalPath(),
                new File(file.getFile()).getCanonicalPath());
        assertEquals(5, file.getMaxBackupIndex());   // global.maxLogFiles of the bundled config

        // Logged through the app's logger factory, so the line has to pass the level the start
        // applied and reach the log4j root.
        Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger("BaseLoggingStartTest");
        logger.error("written at start-up level");
        String text = new String(Files.readAllBytes(new File(file.getFile()).toPath()), StandardCharsets.UTF_8);
        // Checks the layout the start installs: level, logger name, then " (".
        assertTrue(text.contains("ERROR BaseLoggingStartTest (") && text.contains("written at start-up level"));
    }
}
