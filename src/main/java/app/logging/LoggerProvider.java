/*
 * Enum singleton that loads a logger configurator by reflection once and hands out named loggers
 * from it.
 */
package app.logging;

import app.logging.config.LogConfigurator;
import app.prefs.PlatformFlags;

import org.slf4j.Logger;

public enum LoggerProvider {
  INSTANCE;

  public LogConfigurator loggerFactory;

  private LoggerProvider() {
    // On J2objc no configurator is loaded here, so loggerFactory stays null until something else
    // sets it, and getLogger needs it set.
    if (!PlatformFlags.isJ2objc()) {
      try {
        Class<?> clazz = Class.forName("app.logging.config.Log4jLevelController");
        this.loggerFactory = (LogConfigurator) clazz.newInstance();
      } catch (RuntimeException e) {
        throw new IllegalStateException("Unable to initialize loggers.", e);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("Unable to initialize loggers.", e);
      } catch (InstantiationException e) {
        throw new IllegalStateException("Unable to initialize loggers.", e);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Unable to initialize loggers.", e);
      }
    }
  }

  public Logger getLogger(String name) {
    return loggerFactory.getLogger(name);
  }

  public void setLogSuffix(String suffix) {
    // The suffix goes into the mobo_log_suffix system property before a logger is fetched and a
    // debug line written.
    System.setProperty("mobo_log_suffix", suffix);
    String className = LoggerProvider.class.getName();
    Logger log = loggerFactory.getLogger(className);
    log.debug("Initialized logger " );
  }

}
