package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.logging.config.LogConfigurator;
import app.logging.config.LogLevel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;

/**
 * The rolling log file as the app sets it up at start (a log4j RollingFileAppender on the root
 * logger), with the level applied through the app's logger factory.
 */
public class BaseLoggingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Drops the appender this test added, so later tests do not write to a file in a deleted
        // temporary folder.
        LogManager.getLoggerRepository().resetConfiguration();
    }

    @Test
    public void levelDecidesWhatReachesTheRollingFileAndDebugRaisesItsLimits() throws Exception {
        File logFile = new File(tmp.getRoot(), "mobo.log");
        // Clears appenders left by earlier code, so the file receives output from this appender
        // only.
        LogManager.getLoggerRepository().resetConfiguration();
        // The pattern gives lines like "WARN BaseLoggingTest - loud warning", which the assertions
        // search for.
        RollingFileAppender appender = new RollingFileAppender(new PatternLayout("%p %c{1} - %m%n"), logFile.getPath());
        appender.setMaxBackupIndex(5);
        appender.setMaximumFileSize(5 * 1024 * 1024);
        // Without immediate flush, the file read right after logging could still lack the text.
        appender.setImmediateFlush(true);
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);

        LogConfigurator factory = LoggerProvider.INSTANCE.loggerFactory;
        factory.setLevel2(LogLevel.WARN);
        factory.applyLevel();
        Logger logger = factory.getLogger("BaseLoggingTest");
        logger.info("quiet info");
        logger.warn("loud warning");
        String text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("WARN BaseLoggingTest - loud warning"));
        assertFalse(text.contains("quiet info"));

        // Goes through the level's code and back, so fromValue has to map it to DEBUG.
        factory.setLevel2(LogLevel.fromValue(Integer.parseInt(LogLevel.DEBUG.code)));
        factory.applyLevel();
        // At DEBUG, applying the level raises the appender to 10 backups of 50 MB each.
        assertEquals(10, appender.getMaxBackupIndex());
        assertEquals(50L * 1024 * 1024, appender.getMaximumFileSize());
        logger.debug("now debug");
        text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("now debug"));

        // A null level falls back to WARN and restores the limits to 5 backups of 5 MB.
        factory.setLevel2(null);
        factory.applyLevel();
        assertEquals(LogLevel.WARN, factory.getLevel());
        assertEquals(5, appender.getMaxBackupIndex());
        assertEquals(5L * 1024 * 1024, appender.getMaximumFileSize());
    }
}
