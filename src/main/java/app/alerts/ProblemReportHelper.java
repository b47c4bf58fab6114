/*
 * Builds a problem report: it writes a thread dump, network-traffic CSV files and optional system
 * info, then zips the files selected by directory and file-name patterns into error.zip.
 * sendReport shows an informational dialog and, on a background thread, has ProblemReportSender
 * zip and submit the report, then stores the result name in preferences. The traffic writers need
 * API 23 or later and the usage-stats app-op. Mobile rows also need a subscriber id, which is
 * available only with READ_PHONE_STATE. getNames and isReady tell callers which of these grants
 * are still missing.
 */
package app.alerts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache2.CacheDirs;
import app.cache.manager.SessionException;
import f.g.q.j.session.SessionManager;
import account.store.Account2;
import app.traffic.NetUtils;
import app.setup.auth.ZipUtil;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;
import app.cache.usage.ProblemReportBackend;
import app.cache.manager.ProblemReportSender;
import app.cache.usage.ReportResult;
import app.console.ManagementConsoleManager;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public class ProblemReportHelper implements ProblemReportBackend {
  public static final Logger logger =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(ProblemReportHelper.class.getSimpleName());

  /**
   * Shared by every row writer. SimpleDateFormat keeps mutable state, so the writers should not
   * run on two threads at once. Each row is dated as month/day/year.
   */
  public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
  public final Context context;

  /**
   * All three files are written under USER_DIR/logs. That directory also appears in the pattern
   * table with ".*", so the CSVs are picked up by the zip when they are written before
   * collectProblemReportFiles runs.
   */
  public static final String summaryStatsPath;
  public static final String dailyStatsPath;
  public static final String appStatsPath;

  /**
   * Each row starts with a directory; the remaining elements are regexes that String.matches tests
   * against whole file names. A file that matches is included, not excluded.
   */
  public static final String[][] exclusionPatterns;

  static {
    AppPaths installDir = AppPaths.USER_DIR;
    summaryStatsPath = installDir.getPath() + "/logs/summary-stats.csv";
    dailyStatsPath = installDir.getPath() + "/logs/daily-stats.csv";
    appStatsPath = installDir.getPath() + "/logs/app-stats.csv";

    // directories and file name regexes of the files included in the Problem Report
    // [dir_path,file_pattern1,file_pattern2,...]
    exclusionPatterns =
        new String[][] {
          {AppPaths.BIN_DIR.path, ".*\\.yml", ".*\\.dmp", ".*\\.log"},
          {installDir.path, "melvinor.odb.bkup"},
          {installDir.path + "/" + "logs", ".*"},
          {AppPaths.DATABASE_DIR.path, ".*"},
          {AppPaths.SHARED_PREFS_DIR.path, ".*"}
        };
  }

  /**
   * Empty, so the account scan adds no files. In a row, the first element is appended to the
   * account directory when it is non-null, and the second is the file-name regex.
   */
  public static final String[][] accountPatterns = new String[][] {};

  /**
   * When WINDIR is unset, getenv returns null and each path starts with "null\Temp"; a path is
   * added only if isFile reports a regular file there.
   */
  public static final String[] windowsTempLogs =
      new String[] {
        System.getenv("WINDIR") + "\\Temp\\nsi.log",
        System.getenv("WINDIR") + "\\Temp\\msi.log",
        System.getenv("WINDIR") + "\\Temp\\gpresult.html",
        System.getenv("WINDIR") + "\\Temp\\filecleaner.log",
        System.getenv("WINDIR") + "\\Temp\\jre32.log",
        System.getenv("WINDIR") + "\\Temp\\jre64.log"
      };

  /**
   * Overwritten by every createReportFile call and returned when zipping succeeds.
   */
  public static final File errorZipFile = new File(AppPaths.USER_DIR + "error.zip");

  public ProblemReportHelper(Context context) {
    this.context = context;
  }

  /**
   * Construct a list of files to be included in PRs based on the inclusion criteria in this class.
   *
   * @param accountManager source of the accounts whose directories are scanned, may be null
   * @return a list of absolute file paths for files to be included in the report
   */
  public static List<String> collectProblemReportFiles(final AccountManager accountManager) {
    final ArrayList<String> filepaths = new ArrayList<>();

    for (String[] patterns : exclusionPatterns) {
      File dir = new File(patterns[0]);
      // listFiles returns null for a missing path, a non-directory or an I/O error; such a row is
      // skipped. Subdirectories are never entered.
      File[] files = dir.listFiles();

      if (files == null) {
        continue;
      }

      for (File testFile : files) {
        // Only regular files strictly smaller than the configured maximum size are considered. A
        // file exactly at the limit is left out.
        if ((testFile.isFile())
            && (testFile.length()
                < MoboConfigInstance.get().getGlobal().getProblemReportMaxFileSize())) {
          // Each pattern of the row is tried separately, so a file that matched two patterns would
          // be listed twice.
          for (int i = 1; i < patterns.length; i++) {
            try {
              if (testFile.getName().matches(patterns[i])) {
                filepaths.add(testFile.getAbsolutePath());
              }
            } catch (PatternSyntaxException e) {
              logger.warn("Pattern syntax error: " + e.getMessage());
            }
          }
        }
      }
    }

    if (accountManager != null) {
      Account2[] accounts = null;
      try {
        accounts = (Account2[]) accountManager.getAll();
      } catch (SessionException e) {
        // If accounts cannot be read, the account scan is skipped but the pattern and temp-log
        // files found so far are kept.
        logger.warn("Error retrieving accounts.", e);
      }

      if (accounts != null) {
        for (final String[] patterns : accountPatterns) {
          for (final Account2 account : accounts) {
            String accountDir = CacheDirs.accountDirFor(account);
            if (patterns[0] != null) {
              accountDir += patterns[0];
            }
            File suDir = new File(accountDir);
            if (suDir.exists()) {
              try {
                // The filter is used only for its side effect: it records each match and returns
                // false, so the array it returns is empty and ignored.
                suDir.listFiles(
                    new FileFilter() {
                      @Override
                      public boolean accept(File testFile) {
                        if (testFile.getName().matches(patterns[1])) {
                          filepaths.add(testFile.getAbsolutePath());
                        }
                        return false;
                      }
                    });
              } catch (SecurityException e) {
                logger.warn(
                    "Unable to list cache dir for account. error={}, account={}, dir={}",
                    e,
                    account.url,
                    suDir);
              }
            }
          }
        }
      }
    }

    for (String windowsTempLog : windowsTempLogs) {
      try {
        File logFile = new File(windowsTempLog);
        if (logFile.isFile()) {
          filepaths.add(logFile.getAbsolutePath());
        }
      } catch (Exception e) {
        logger.warn("Couldn't add " + windowsTempLog + " to problem report: " + e.getMessage());
      }
    }

    return filepaths;
  }

  // runtime permissions that still have to be requested
  @Override
  public List<String> getNames() {
    // Lists READ_PHONE_STATE only on API 23 or later, only when the configuration prompts for
    // usage access, and only while that permission is not granted. In every other case the list is
    // empty.
    ArrayList<String> misingPerms = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (MoboConfigInstance.get().getGlobal().isPromptUsageAccess()) {
        if (!(androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE")
            == PackageManager.PERMISSION_GRANTED)) {
          misingPerms.add("android.permission.READ_PHONE_STATE");
        }
      }
    }
    return misingPerms;
  }

  @Override
  public void sendReport(
      final Object context,
      final String reportTag,
      final SessionManager sessionManager,
      final PreferencesApi prefs,
      final ProblemReportSender callback) {
    // The dialog needs an Activity. Any other context is rejected before anything is shown or
    // sent.
    if (!(context instanceof Activity)) {
      throw new IllegalArgumentException("Must call this with an Activity");
    }
    // The dialog is informational only: its button just dismisses it, and sending goes ahead
    // whether or not the user taps it.
    AlertManager.buildErrorDialog(
        (Activity) context,
        LocalizedTextConfig.get(
            LocalizedTextConfig.CustomizableStrings.prBackgroundSendTitle.name()),
        LocalizedTextConfig.get(
            LocalizedTextConfig.CustomizableStrings.prBackgroundSendMessage.name()),
        LocalizedTextConfig.get(
            LocalizedTextConfig.CustomizableStrings.prBackgroundSendButton.name()),
        null,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });

    (new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  ProblemReportSender.ReportParams rptParams =
                      new ProblemReportSender.ReportParams();
                  rptParams.username = ProblemReportSender.getUserName();
                  rptParams.email = ProblemReportSender.getHostName();
                  rptParams.description = "Silent PR Deeplink";
                  rptParams.errorZip =
                      ProblemReportSender.zipErrorLogsDefault(
                          sessionManager, ProblemReportHelper.this, prefs);
                  ReportResult result =
                      ProblemReportSender.submitReport(
                          rptParams, reportTag, callback, prefs, null, null, true, null);
                  // The result is stored by its enum constant name.
                  prefs.setString(PrefKey.LAST_PR_RESULT, result.name());
                } catch (Exception e) {
                  logger.error("Unable to send PR: " + e.getMessage());
                }
              }
            }))
        .start();
  }

  // true while usage access still has to be granted
  @Override
  public boolean isReady() {
    // Stays false below API 23 and when the configuration does not prompt for usage access, so
    // callers then see nothing left to grant.
    boolean needsUsageAccess = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (MoboConfigInstance.get().getGlobal().isPromptUsageAccess()) {
        if (!hasUsageStatsPermission()) {
          needsUsageAccess = true;
        }
      }
    }
    return needsUsageAccess;
  }

  @Override
  public File createReportFile(
      SessionManager sessionManager,
      AccountManager accountManager,
      PreferencesManager prefsManager,
      PreferencesApi prefs,
      boolean sendSystemInfo) {
    // The steps run in order because each file must exist before collectProblemReportFiles lists
    // the directories. A failing step is logged, and the later steps still run.
    try {
      Diagnostics.dumpThreads(ManagementConsoleManager.TRACEDUMP_FILENAME);
    } catch (IOException e) {
      ManagementConsoleManager.logger.error(
          "Unable to write system info to: " + ManagementConsoleManager.TRACEDUMP_FILENAME);
    }

    if (MoboConfigInstance.get().getGlobal().isPrDumpSysStats()) {
      try {
        writeSummaryStats(summaryStatsPath);
      } catch (IOException e) {
        logger.warn("Error dumping summary stats", e);
      }

      try {
        writeDailyStats(dailyStatsPath);
      } catch (IOException e) {
        logger.warn("Error dumping periodic stats", e);
      }

      // App statistics are written only when system statistics are also enabled.
      if (MoboConfigInstance.get().getGlobal().isPrDumpAppStats()) {
        try {
          writeAppStats(appStatsPath);
        } catch (IOException e) {
          logger.warn("Error dumping app stats", e);
        }
      }
    }

    if (sendSystemInfo && MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc()) {
      try {
        // Writes into USER_DIR/logs, where the ".*" pattern row adds the output to the zip.
        ManagementConsoleManager.writeSystemInfo(
            sessionManager, prefsManager, prefs, AppPaths.USER_DIR.getPath() + "/logs");
      } catch (Exception e) {
        logger.error("Unable to create system info", e);
      }
    }

    boolean result = true;
    try {
      List<String> fileNames = collectProblemReportFiles(accountManager);
      // Returns null when no file qualifies or when zipping throws anything at all; otherwise
      // returns the fixed errorZipFile.
      if (fileNames.size() <= 0) {
        logger.error("There are no files to attach");
        result = false;
      } else {
        ZipUtil.zipFiles(errorZipFile, fileNames, true);
      }
    } catch (Throwable t) {
      logger.error("Error creating zip", t);
      result = false;
    }
    return result ? errorZipFile : null;
  }

  public void writeAppStats(String path) throws IOException {
    // Without API 23 or usage access it returns before opening the file, so any earlier CSV at
    // that path is left untouched and may still be zipped.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !hasUsageStatsPermission()) {
      logger.warn("Unable to generate daily stats, lacking data usage permission");
      return;
    }

    // The writer is closed in finally. A NameNotFoundException or RemoteException is logged, and
    // the CSV keeps the rows written up to that point.
    Writer writer = new FileWriter(path);
    try {
      writer.append("date,conn_type,rx,tx,app\n");
      @SuppressLint("MissingPermission")
      String mobileSuId = getSubscriberId2();
      @SuppressLint("NewApi")
      NetworkStatsManager networkStatsManager =
          context.getSystemService(NetworkStatsManager.class);
      PackageManager pm = context.getPackageManager();
      List<PackageInfo> packs = pm.getInstalledPackages(0);

      // Each installed package gets its own rows covering the span from 60 days before
      // installation to now.
      for (PackageInfo packageInfo : packs) {
        writeAppUsage(packageInfo, networkStatsManager, mobileSuId, writer);
      }

    } catch (PackageManager.NameNotFoundException e) {
      logger.error("Unable to get installation date", e);
    } catch (RemoteException e) {
      logger.error("Unable to get NetworkStatsManager summary", e);
    } finally {
      writer.close();
    }
  }

  public void writeDailyStats(String path) throws IOException {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !hasUsageStatsPermission()) {
      logger.warn("Unable to generate daily stats, lacking data usage permission");
      return;
    }

    Writer writer = new FileWriter(path);
    try {
      writer.append("date,conn_type,rx,tx\n");
      @SuppressLint("MissingPermission")
      String mobileSuId = getSubscriberId2();

      @SuppressLint("NewApi")
      NetworkStatsManager networkStatsManager =
          context.getSystemService(NetworkStatsManager.class);

      // Starts 60 days before the installation day. Each pass writes one day and returns the next
      // day's start. The do-while writes at least one day even when that start is not before now.
      long startMillis = getInstallationStartMillis();

      final long nowMillis = System.currentTimeMillis();
      // Example: installation day D and now at noon on D+10. The passes cover D-60 through D+10,
      // which is 71 days. The pass for D+10 returns D+11, which is not below now, so the loop
      // ends.
      do {
        startMillis =
            writeDeviceDaySummary(startMillis, networkStatsManager, mobileSuId, writer);
      } while (startMillis < nowMillis);

    } catch (PackageManager.NameNotFoundException e) {
      logger.error("Unable to get installation date", e);
    } catch (RemoteException e) {
      logger.error("Unable to get NetworkStatsManager summary", e);
    } finally {
      writer.close();
    }
  }

  public void writeSummaryStats(String path) throws IOException {
    // bootTimeMillis is only logged. The rows hold TrafficStats counters since boot, written as
    // returned, including TrafficStats.UNSUPPORTED (-1) where a counter is unavailable.
    long bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    logger.warn(
        "Millis since boot: " + SystemClock.elapsedRealtime() + " bootTime: " + bootTimeMillis);

    // store since boot summary
    Writer writer = new FileWriter(path);
    try {
      writer.append("conn_type,rx,tx\n");
      writer
          .append("ALL")
          .append(',')
          .append(String.valueOf(TrafficStats.getTotalRxBytes()))
          .append(',')
          .append(String.valueOf(TrafficStats.getTotalTxBytes()))
          .append('\n');
      writer
          .append("MOBILE")
          .append(',')
          .append(String.valueOf(TrafficStats.getMobileRxBytes()))
          .append(',')
          .append(String.valueOf(TrafficStats.getMobileTxBytes()))
          .append('\n');
    } finally {
      writer.close();
    }
  }

  public final long getInstallationStartMillis() throws PackageManager.NameNotFoundException {
    // Takes the installation date, truncates it to its day, then moves back 60 calendar days.
    // Calendar keeps the day arithmetic right across daylight-saving shifts, which a fixed 24-hour
    // subtraction would not. NameNotFoundException from the installation-date lookup propagates to
    // the callers.
    long installationDay = NetUtils.truncateToDay(CacheUtilities.getInstallationDate(context));
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(installationDay));
    cal.add(Calendar.DAY_OF_MONTH, -60);
    return cal.getTimeInMillis();
  }

  @SuppressLint("MissingPermission")
  public final String getSubscriberId2() {
    boolean hasPhoneState =
        (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE")
            == PackageManager.PERMISSION_GRANTED);

    // Null means the callers write no MOBILE rows. It is null when the permission is missing, and
    // it can also be null when getSubscriberId returns null.
    String mobileSubscriberId;
    if (hasPhoneState) {
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      mobileSubscriberId = telephonyManager.getSubscriberId();
    } else {
      logger.warn("Missing READ_PHONE_STATE, unable to get subscriber ID, missing mobile stats");
      mobileSubscriberId = null;
    }
    return mobileSubscriberId;
  }

  @TargetApi(19)
  public final boolean hasUsageStatsPermission() {
    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    // Checks the usage-stats app-op for this app's own uid and package. Only MODE_ALLOWED counts
    // as granted, so MODE_DEFAULT and MODE_IGNORED both return false.
    int mode =
        appOps.checkOpNoThrow(
            "android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());
    return (mode == AppOpsManager.MODE_ALLOWED);
  }

  // sums all buckets of a per-uid details query into one row
  @TargetApi(23)
  public final void writeStatsForStream(
      Writer writer,
      NetworkStats detailsStats,
      String connectionType,
      long startMillis,
      String thePackage)
      throws IOException {
    // One Bucket is reused, and getNextBucket refills it on each pass. With no buckets, both sums
    // stay 0 and a zero row is still written.
    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
    long sumRxBytes = 0L;
    long sumTxBytes = 0L;

    while (detailsStats.hasNextBucket()) {
      detailsStats.getNextBucket(bucket);
      sumRxBytes += bucket.getRxBytes();
      sumTxBytes += bucket.getTxBytes();
    }
    // The five columns match the writeAppStats header; the date is the window start passed in, not
    // the bucket times.
    writer
        .append(dateFormat.format(startMillis))
        .append(',')
        .append(connectionType)
        .append(',')
        .append(String.valueOf(sumRxBytes))
        .append(',')
        .append(String.valueOf(sumTxBytes))
        .append(',')
        .append(thePackage)
        .append('\n');
  }

  // writes one row for a device summary bucket
  @TargetApi(23)
  public final void writeBucketRow(
      Writer writer, NetworkStats.Bucket summaryBucket, String connectionType, long startMillis)
      throws IOException {
    // Four columns, with no app column, matching the writeDailyStats header.
    writer
        .append(dateFormat.format(startMillis))
        .append(',')
        .append(connectionType)
        .append(',')
        .append(String.valueOf(summaryBucket.getRxBytes()))
        .append(',')
        .append(String.valueOf(summaryBucket.getTxBytes()))
        .append('\n');
  }

  public final void writeAppUsage(
      PackageInfo packageInfo,
      NetworkStatsManager networkStatsManager,
      String mobileSuId,
      Writer writer)
      throws PackageManager.NameNotFoundException, IOException, RemoteException {
    ApplicationInfo appInfo = packageInfo.applicationInfo;
    // Packages without ApplicationInfo have no uid to query, so they are logged and skipped.
    if (appInfo == null) {
      logger.error("No ApplicationInfo for {}", packageInfo.packageName);
      return;
    }
    long startMillis = getInstallationStartMillis();
    final long nowMillis = System.currentTimeMillis();
    // Steps through 30-day windows, not single days. Example: a window starting at day start S
    // ends at S plus 30 calendar days minus 1 ms. The next window starts exactly at that boundary,
    // so no millisecond is counted twice or missed.
    do {
      String thePackage = packageInfo.packageName;
      int uid = appInfo.uid;
      long thisTime = NetUtils.truncateToDay(startMillis);
      long dayStart = NetUtils.truncateToDay(thisTime);
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date(dayStart));
      cal.add(Calendar.DAY_OF_MONTH, 30);

      // end is inclusive, not exclusive!
      long dayEnd = cal.getTimeInMillis() - 1;

      NetworkStats detailsStats =
          networkStatsManager.queryDetailsForUid(
              ConnectivityManager.TYPE_WIFI, "", startMillis, dayEnd, uid);
      writeStatsForStream(writer, detailsStats, "WIFI", thisTime, thePackage);

      if (mobileSuId != null) {
        detailsStats =
            networkStatsManager.queryDetailsForUid(
                ConnectivityManager.TYPE_MOBILE, mobileSuId, startMillis, dayEnd, uid);
        writeStatsForStream(writer, detailsStats, "MOBILE", thisTime, thePackage);
      }
      startMillis = dayEnd + 1;
    } while (startMillis < nowMillis);
  }

  // Writes the WIFI and, when a subscriber id is known, the MOBILE device summary for the day
  // of currentdayTime and returns the start of the following day.
  @TargetApi(23)
  public final long writeDeviceDaySummary(
      long currentdayTime, NetworkStatsManager networkStatsManager, String mobileSuId, Writer writer)
      throws RemoteException, IOException {
    NetworkStats.Bucket summaryBucket;
    // The query starts at currentdayTime, but the row is dated dayStart. A start in the middle of
    // a day therefore counts only the rest of that day. The returned next-day start makes later
    // passes begin on day boundaries.
    long dayStart = NetUtils.truncateToDay(currentdayTime);
    long nextDayStart;
    long dayEnd;
    long calendarStart = NetUtils.truncateToDay(dayStart);

    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(calendarStart));
    cal.add(Calendar.DAY_OF_MONTH, 1);

    nextDayStart = cal.getTimeInMillis();

    // end is inclusive, not exclusive!
    dayEnd = nextDayStart - 1;

    summaryBucket =
        networkStatsManager.querySummaryForDevice(
            ConnectivityManager.TYPE_WIFI, "", currentdayTime, dayEnd);
    writeBucketRow(writer, summaryBucket, "WIFI", dayStart);

    if (mobileSuId != null) {
      summaryBucket =
          networkStatsManager.querySummaryForDevice(
              ConnectivityManager.TYPE_MOBILE, mobileSuId, currentdayTime, dayEnd);
      writeBucketRow(writer, summaryBucket, "MOBILE", dayStart);
    }

    return nextDayStart;
  }
}
