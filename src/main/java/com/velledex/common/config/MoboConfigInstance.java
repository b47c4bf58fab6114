package com.velledex.common.config;

import app.util.ArrayFilters;
import app.io.util.FileIO;
import app.prefs.Diagnostics;
import app.prefs.FileMerger;
import app.prefs.PlatformFlags;
import app.prefs.ResultCallback;
import app.prefs.paths.AppPaths;
import app.setup.auth.JsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container for the {@link MoboConfig} instance.
 */
public class MoboConfigInstance {
  private static final Logger LOGGER = Logger.getLogger("MoboConfig");

  private static final Object OBJ_LOCK = new Object();

  /**
   * Guarded by OBJ_LOCK.
   */
  private static Set<ResultCallback<MoboConfig>> callbacks = new HashSet<ResultCallback<MoboConfig>>();

  private static MoboConfigParserFactory configParserFactory;

  private static String filePath = null;

  /**
   * Volatile so threads reading it without OBJ_LOCK see the latest assignment.
   */
  public static volatile MoboConfig config;

  /**
   * Writes new partner yaml data, reloads the configuration and restores the previous file if loading fails.
   */
  public static boolean applyYaml(byte[] data) throws IOException {
    LOGGER.info(new StringBuilder("Applying new partner YML data, bytes=").append(data.length)
        .toString());

    // Write it to a backup file
    File backupFile = null;
    // The backup is taken before anything is written, so a failed backup leaves the files
    // unchanged.
    try {
      backupFile = backupYamlFile();
    } catch (IOException e) {
      String errorMsg = new StringBuilder("Unable to backup partner YML file: ").append(
          e.getMessage()).toString();
      LOGGER.log(Level.WARNING, errorMsg, e);
      throw new IOException(errorMsg, e);
    }

    File file = new File(AppPaths.BIN_DIR + MoboConfigInstance.getName());

    // BIN_DIR is tried first. On failure the data goes to USER_DIR, where getConfigFile prefers it
    // unless the bin copy is newer.
    try {
      FileIO.writeBytes(file, data);
    } catch (IOException e) {
      try {
        file = new File(AppPaths.USER_DIR + MoboConfigInstance.getName());
        LOGGER.warning("Unable to overwrite partner yaml file, retrying to" + file + " cause="
            + e.getMessage());
        FileIO.writeBytes(file, data);
      } catch (FileNotFoundException e2) {
        String errorMsg = new StringBuilder("Error overwriting partner YML file: path=").append(
            file.getAbsolutePath()).append(", err=").append(e2.getMessage()).toString();
        LOGGER.log(Level.SEVERE, errorMsg);
        throw new IOException(errorMsg, e2);
      } catch (IOException e2) {
        String errorMsg =
            new StringBuilder("Error overwriting partner yml file, restoring it: path=").append(
                file.getAbsolutePath()).append(", err=").append(e2.getMessage()).toString();

        LOGGER.log(Level.SEVERE, errorMsg, e2);

        // Restore file from backup
        restoreYamlFile(backupFile);

        throw new IOException(errorMsg, e2);
      }
    }

    try {
      MoboConfigInstance.reload();
      LOGGER.info("Successfully loaded new partner YML configuration");
      return true;
    } catch (RuntimeException e) {
      String errorMsg =
          new StringBuilder("Error loading new partner YML: ").append(e.getMessage()).toString();
      LOGGER.log(Level.WARNING, errorMsg, e);

      // Restore file from backup
      restoreYamlFile(backupFile);

      // Re-load MoboConfig from restored file
      MoboConfigInstance.reload();

      throw new IOException(errorMsg, e);
    }
  }

  public static File backupYamlFile() throws IOException {
    // Each call creates a new uniquely named temp file in USER_DIR holding a copy of the BIN_DIR
    // partner file.
    File backupFile =
        File.createTempFile("mobo_config", ".yml", new File(AppPaths.USER_DIR.path));

    File file = new File(AppPaths.BIN_DIR + MoboConfigInstance.getName());

    FileIO.copy(file, backupFile);

    return backupFile;
  }

  /**
   * Creates a new MoboConfig instance from the yaml file name array provided and the applicable yaml config parser for the platform.
   *
   * @param ymlFileNamesInMergeOrder an array of yaml config file names in merge order
   * @param isForPacketTunnel whether the merged file for the packet tunnel is used
   * @return the loaded and validated configuration
   * @throws IllegalStateException thrown if an error occurs creating the MoboConfig
   */
  public static MoboConfig create(String[] ymlFileNamesInMergeOrder, boolean isForPacketTunnel)
      throws IllegalStateException {

    // The last entry is treated as the partner file, so at least one name is required.
    if (ymlFileNamesInMergeOrder == null || ymlFileNamesInMergeOrder.length == 0) {
      throw new IllegalStateException(
          "MoboConfigInstance.create(String[] ymlFileNamesInMergeOrder, boolean isForPacketTunnel) Error - ymlFileNamesInMergeOrder is empty");
    }

    MoboConfigParser moboConfigParser = getConfigParserFactory().create();
    File partnerConfigFile =
        getConfigFile(ymlFileNamesInMergeOrder[ymlFileNamesInMergeOrder.length - 1]);
    // A merge happens only when more than one name is given and the last one, the partner file,
    // resolves to an existing file. Otherwise the first file is copied as is.
    boolean multipleConfigFiles =
        ymlFileNamesInMergeOrder.length > 1 && partnerConfigFile.exists();

    String mergedYmlFileName =
        isForPacketTunnel ? "mobo_config_merged_pt.yml" : "mobo_config_merged.yml";
    File mergedFile =
        new File(AppPaths.BIN_DIR + File.separator + mergedYmlFileName);
    if (!mergedFile.exists()) {
      mergedFile = new File(AppPaths.USER_DIR + File.separator + mergedYmlFileName);
    }

    // Is there a new yml?
    boolean newYml = false;
    for (String ymlFileName : ymlFileNamesInMergeOrder) {
      File ymlFile = getConfigFile(ymlFileName);
      if (ymlFile.exists()) {
        // "<=" treats an equal timestamp as new. A missing merged file reports 0 from
        // lastModified, so any existing source then counts as new.
        newYml |= mergedFile.lastModified() <= ymlFile.lastModified();
      }
    }
    if (mergedFile.exists() && !newYml) {
      LOGGER.warning("create() Already merged YML file found and no new base and/or partner YML found");
    } else {
      LOGGER.warning(new StringBuilder("create() Missing merged YML file=").append(!mergedFile.exists()).append(", or has a new YML=").append(newYml).toString());
      File fileToCopy;

      if (!multipleConfigFiles) {
        LOGGER.log(Level.INFO, new StringBuilder(
            "create() Using single YML, no merge needed, because no other YMLs found at: ").append(
            partnerConfigFile.getAbsolutePath()).toString());
        fileToCopy = getConfigFile(ymlFileNamesInMergeOrder[0]);
      } else {
        LOGGER.log(Level.INFO, "create() Merging multiple YMLs");
        try {
          // Merge configs
          String[] filesToMerge = {};
          for (String ymlFileName : ymlFileNamesInMergeOrder) {
            File ymlFile = getConfigFile(ymlFileName);
            if (ymlFile.exists()) {
              filesToMerge = ArrayFilters.append(filesToMerge, ymlFile.getAbsolutePath());
            } else if (isRequiredYml(ymlFileName)) {
              throw new IllegalStateException("create() Required YML file is missing="
                  + ymlFileName);
            }
          }

          FileMerger ymlMerger = getConfigParserFactory().getYmlMerger();
          fileToCopy = ymlMerger.mergeToFile("mobo_config_merged_temp.yml", filesToMerge);

          // If there is a problem with the merged YML, we can't continue
          try {
            MoboConfig moboConfig =
                moboConfigParser.loadMoboConfig(fileToCopy.getAbsolutePath());
            LOGGER.info("create() Successful Yml merge to temp file: "
                + fileToCopy.getAbsolutePath());
            moboConfig.validate();
          } catch (FileNotFoundException e) {
            throw new IllegalStateException(
                "create() Temporary merge YML file not found at "
                    + fileToCopy.getAbsolutePath());
          } catch (RuntimeException e) {
            throw e;
          } catch (Throwable e) {
            throw new IllegalStateException("create() Configuration file merge error: File="
                + (fileToCopy.getAbsolutePath() + ", error=" + e.getMessage()), e);
          }

        } catch (IOException e) {
          // This could mean the default config yml and/or the merge config yml is invalid 
          LOGGER.log(Level.SEVERE,
              "create() IOException. Could not merge YMLs with file names={}",
              ymlFileNamesInMergeOrder);
          throw new IllegalStateException(
              new StringBuilder("create() Could not merge YMLs, error=").append(e.getMessage())
                  .toString(), e);
        }
      }

      // The merged file is rewritten to BIN_DIR first, falling back to USER_DIR, even if it was
      // read from USER_DIR above.
      mergedFile =
          new File(AppPaths.BIN_DIR + File.separator + mergedYmlFileName);
      try {
        FileIO.copy(fileToCopy, mergedFile);
      } catch (IOException e1) {
        try {
          mergedFile =
              new File(AppPaths.USER_DIR + File.separator + mergedYmlFileName);
          LOGGER.warning("Unable to write merged yaml file, retrying to "
              + mergedFile.getAbsolutePath() + ", cause=" + e1.getMessage());
          FileIO.copy(fileToCopy, mergedFile);
        } catch (FileNotFoundException e2) {
          String errorMsg =
              new StringBuilder("Error writing merged YML file: path=").append(
                  mergedFile.getAbsolutePath()).append(", err=").append(e2.getMessage())
                  .toString();
          LOGGER.severe(errorMsg);
          throw new IllegalStateException(errorMsg, e2);
        } catch (IOException e2) {
          String errorMsg =
              new StringBuilder("Error writing merged yml file, restoring it: path=").append(
                  mergedFile.getAbsolutePath()).append(", err=").append(e2.getMessage())
                  .toString();

          LOGGER.log(Level.SEVERE, errorMsg, e2);
          throw new IllegalStateException(errorMsg, e2);
        }
      }

      // Only a merge creates a temp file. In the single-file case fileToCopy is a source file and
      // must not be deleted.
      if (multipleConfigFiles) {

        // Clean up temp files, failures are ignored
        if (fileToCopy != null) {
          try {
            if (fileToCopy.isDirectory()) {
              FileIO.deleteDirectory(fileToCopy);
            }
          } catch (Exception e) {
          }
          try {
            fileToCopy.delete();
          } catch (Exception e) {
          }
        }
      }
    }

    // Set on every call, including when an existing merged file is reused.
    filePath = mergedFile.getAbsolutePath();
    LOGGER.warning(new StringBuilder("Merged config file path={}").append(filePath).toString());

    // Load config object
    try {
      MoboConfig moboConfig = moboConfigParser.loadMoboConfig(mergedFile.getAbsolutePath());
      LOGGER.warning("Loaded configuration: " + mergedFile.getAbsolutePath());
      // validate() runs after every load, so a reused merged file that no longer validates also
      // fails here.
      moboConfig.validate();

      return moboConfig;
    } catch (FileNotFoundException e) {
      throw new IllegalStateException(
          new StringBuilder("Merged config file not found at ").append(
              mergedFile.getAbsolutePath()).append(" or ").append(AppPaths.USER_DIR)
              .append(File.separator).append(mergedYmlFileName).toString());
    } catch (Throwable e) {
      throw new IllegalStateException(new StringBuilder(
          "Merged configuration file error: File=").append(mergedFile.getAbsolutePath())
          .append(", error=").append(e.getMessage()).toString(), e);
    }
  }

  private static void createMoboConfig(String[] ymlFileNamesInMergeOrder) {
    // Only builds when nothing is cached; a cached config is returned whatever file names are
    // passed.
    if (MoboConfigInstance.config == null) {

      // On this platform the packet tunnel merged file is built first. Its returned config is not
      // kept; only the regular one is stored.
      if (PlatformFlags.isJ2objc()) {
        create(JsonUtils.getYmlFileNames(true), true);
      }

      MoboConfigInstance.config = create(ymlFileNamesInMergeOrder, false);
    }
  }

  /**
   * Get the current moboConfig from the instance. If it has not already been set, initialize a new moboConfig.
   *
   * @throws IllegalStateException if configParserFactory is not set.
   */
  public static MoboConfig get(ResultCallback<MoboConfig> callback) throws IllegalStateException {
    return get(callback, JsonUtils.getYmlFileNames(false));
  }

  /**
   * Gets the configuration file to load based on the file name. First looks in the user dir for the file and uses it unless the
   * file in the bin directory is newer. If it does not exist in the user dir, then uses the file in the bin directory, and if it
   * does not exist there either, the file name itself is used as the path.
   */
  private static File getConfigFile(String fileName) throws IllegalStateException {
    File file = new File(AppPaths.USER_DIR + fileName);
    if (file.exists()) {

      // Compare date against local version. Use it if the downloaded version is most recent.
      File binFile = new File(AppPaths.BIN_DIR + fileName);
      // The user dir copy wins on equal timestamps; only a strictly newer bin copy replaces it.
      if (file.lastModified() < binFile.lastModified()) {
        LOGGER.info(new StringBuilder("getConfigFilePath(").append(fileName).append(
            ") Config file in user dir is out of date, ignoring it: ").append(
            file.getAbsolutePath()).toString());
        file = binFile;
      } else {
        LOGGER.info(new StringBuilder("getConfigFilePath(").append(fileName).append(
            ") Config file in user dir is most recent, using it: ").append(
            file.getAbsolutePath()).toString());
      }
    } else {
      file = new File(AppPaths.BIN_DIR + fileName);
      if (!file.exists()) {
        // Falls back to the bare name, resolved against the working directory, so callers must
        // check exists().
        file = new File(fileName);
      }
    }

    LOGGER.info(new StringBuilder("getConfigFile(").append(fileName).append(") Config file path=").append(
        file.getAbsolutePath()).toString());

    return file;
  }

  private static boolean isRequiredYml(String fileName) {
    String[] requiredYmlFileNames;
    if (PlatformFlags.isJ2objc()) {
      requiredYmlFileNames =
          new String[] {"mobo_config_base.yml", getName()};
    } else {
      requiredYmlFileNames = new String[] {"mobo_config_base.yml", getName()};
    }

    for (String requiredFileName : requiredYmlFileNames) {
      if (requiredFileName.equals(fileName)) {
        return true;
      }
    }

    return false;
  }

  /**
   * setConfigParserFactory must be called before the first create; until then every get() and
   * reload() fails here.
   */
  private static MoboConfigParserFactory getConfigParserFactory() {
    if (configParserFactory == null) {
      throw new IllegalStateException(
          "MoboConfigInstance must be provided a MoboConfigParserFactory via setConfigParserFactory() before calling get()");
    }

    return configParserFactory;
  }

  public static String getFilePath() {
    return filePath;
  }

  /**
   * Defines the name of the mobo config yaml file.
   *
   * @return String.
   */
  public static String getName() {
    return "mobo_config.yml";
  }

  /**
   * Forces a fresh load by clearing the cached config under the lock so that get() rebuilds it.
   * Returns the config that was replaced, not the new one. If loading fails, the previous config
   * is put back and the exception is rethrown, so no callback runs.
   */
  public static MoboConfig reload() throws RuntimeException {
    List<ResultCallback<MoboConfig>> callbacksCopy = new ArrayList<ResultCallback<MoboConfig>>();

    MoboConfig oldConfig;
    MoboConfig newConfig;
    // OBJ_LOCK is reentrant, so the nested get() below can take it again on the same thread.
    synchronized (OBJ_LOCK) {
      oldConfig = MoboConfigInstance.config;
      MoboConfigInstance.config = null;

      try {
        newConfig = get();
      } catch (RuntimeException e) {
        LOGGER.severe("Error reloading config, restoring: " + e.getMessage());
        MoboConfigInstance.config = oldConfig;
        throw e;
      }

      // Callbacks are copied while locked. They then run outside the lock, so they may call get(),
      // reload() or unregister() themselves.
      callbacksCopy.addAll(callbacks);
    }

    // Callbacks are invoked outside the lock.
    for (ResultCallback<MoboConfig> callback : callbacksCopy) {
      callback.callback(newConfig);
    }

    return oldConfig;
  }

  /**
   * Also drops all registered callbacks; the next get() loads from disk again.
   */
  public static void reset() {
    synchronized (OBJ_LOCK) {
      filePath = null;
      config = null;
      callbacks.clear();
    }
  }

  /**
   * Always copies over the BIN_DIR file; a copy failure is logged, not thrown.
   */
  public static void restoreYamlFile(File backupFile) {
    File file = new File(AppPaths.BIN_DIR + getName());
    try {
      FileIO.copy(backupFile, file);
    } catch (IOException e) {
      LOGGER.log(
          Level.SEVERE,
          new StringBuilder("Unable to restore yaml file: from=").append(
              backupFile.getAbsolutePath()).append(", to=").append(file.getAbsolutePath())
              .toString(), e);
    }
  }

  /**
   * Set to allow access to the {@link MoboConfigInstance} before {@link #get()} is called
   */
  public static void setConfigParserFactory(MoboConfigParserFactory configParserFactory) {
    MoboConfigInstance.configParserFactory = configParserFactory;
  }

  /**
   * Sets the scope mobo configuration instance.
   */
  public static void setMoboConfig(MoboConfig moboConfig) {
    Diagnostics.assertTrue(false);
    MoboConfigInstance.config = moboConfig;
  }

  public static void unregister(ResultCallback<MoboConfig> callback) {
    synchronized (OBJ_LOCK) {
      callbacks.remove(callback);
    }
  }

  /**
   * Get the current moboConfig from the instance. If it has not already been set, initialize a new moboConfig.
   *
   * @throws IllegalStateException if configParserFactory is not set.
   */
  public static MoboConfig get(ResultCallback<MoboConfig> callback,
      String[] ymlFileNamesInMergeOrder) throws IllegalStateException {

    // Creation and registration both happen under OBJ_LOCK, so concurrent first calls build the
    // config once.
    synchronized (OBJ_LOCK) {
      createMoboConfig(ymlFileNamesInMergeOrder);
      // A null callback only fetches the config. Callbacks live in a set, so registering the same
      // one twice keeps one entry.
      if (callback != null) {
        callbacks.add(callback);
      }

      return MoboConfigInstance.config;
    }
  }

  /**
   * Get the current moboConfig from the instance. If it has not already been set, initialize a new moboConfig.
   *
   * @throws IllegalStateException if configParserFactory is not set.
   */
  public static MoboConfig get() throws IllegalStateException {
    return get(null);
  }
}
