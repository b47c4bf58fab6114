/*
 * Gathers traffic and protection statistics from the usage databases into static String and long
 * fields that screens read, and adds small UI helpers for dialogs, the keyboard, web views and
 * wi-fi names. StatsLoadTask does the gathering: it builds a DataUsageStats through createStats
 * and fills the last-period fields on each run, and the all-time fields only when asked. The
 * getters and replacePlaceholders only read these fields, so they show the initial values ("0", ""
 * or 0) until a task has run. The fields are static and shared, written from the task's background
 * thread and read by whoever asks for them later.
 */
package com.velledex.cacheengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.util.FormatHelper;
import app.cache.usage.CacheBackend;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.AccountFileStore;
import f.g.q.j.database.CombinedDb;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.ResponseHashStore;
import f.g.q.j.database.ResponseStore;
import f.g.q.j.database.SessionHandle;
import f.g.q.j.database.SessionProvider;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.MonthlyStatisticsDao;
import app.agent.db.mapping.UserStatisticsDatabase;
import f.g.q.j.session.SessionManager;
import app.traffic.NetUtils;
import app.setup.auth.JsonUtils;
import app.prefs.DataUsageCounters;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.datausage.stats.BrowserAppCounter;
import app.datausage.stats.DataUsageStats;
import app.di.DefaultDirectoryReaderFactory;
import app.ordering.SeriesUpdateListener;
import app.dimens.LayoutRes;
import app.dimens.StyleRes;
import app.dimens.ViewIds;
import app.util.StringUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class UIHelper {

  /**
   * Field names here also serve as placeholder names in replacePlaceholders, so renaming a field
   * changes which %%name%% token it fills.
   */
  public static long appsProtectedAllTime;
  public static long websitesProtectedAllTime;
  /**
   * String fields hold values that are already formatted, either sizes with units or counts turned
   * into text.
   */
  public static String wifiBytesProtectedAllTime = "0";
  public static String totalWifiSessionsAllTime = "0";
  public static String unProtectedWifiSessionsAllTime = "0";
  public static String protectedWifiSessionsAllTime = "0";
  public static long boostedBytesLastPeriod;
  public static long totalBytesLastPeriod;
  /**
   * Updated only when the last boosted-bytes result had a nonzero total, so otherwise it keeps the
   * value from an earlier run.
   */
  public static double boostedPerformanceIncrease;
  public static long appsProtectedLastPeriod;
  public static long websitesProtectedLastPeriod;
  public static String safeWebRequestsScanned = "0";
  public static String wifiBytesProtectedLastPeriod = "0";
  public static String totalWifiSessionsLastPeriod = "0";
  public static String unProtectedWifiSessionsLastPeriod = "0";
  public static String totalWifiSessionsAcceleratedAllTime = "0";
  public static String totalWifiSessionsAcceleratedLastPeriod = "0";
  public static String protectedWifiSessionsLastPeriod = "0";
  /**
   * These two start empty rather than "0"; maliciousSitesBlocked stays empty until a task runs
   * with a session provider.
   */
  public static String maliciousSitesBlocked = "";
  public static String monthlyDataSavings = "";

  /**
   * Counts the distinct stat sources that survive filterByHost. Lifetime reads the monthly dao
   * from secondaryStats with no time limit. Otherwise it reads primaryStats over a window that
   * ends now. The dao is flushed before each query and closed in the finally block on every path,
   * including the early return. A SQLException is logged and yields 0; other exceptions still
   * propagate after the close.
   */
  public static long getAppsProtected(DataUsageStats dataUsageStats, boolean isLifetime) {
    AbstractSqlDao sqlDao = null;

    try {
      if (isLifetime) {
        sqlDao = (MonthlyStatisticsDao) dataUsageStats.secondaryStats;
        sqlDao.flush();

        List statSources = ((MonthlyStatisticsDao) sqlDao).findDistinctSources();
        List filteredStats = dataUsageStats.filterByHost(statSources);
        return filteredStats.size();
      }

      sqlDao = (UserStatisticsDatabase) dataUsageStats.primaryStats;

      sqlDao.flush();
      List statSources = ((UserStatisticsDatabase) sqlDao)
          .getDistinctStatSources(NetUtils.buildTimeMillis(null, null, null, -MoboConfigInstance.get()
              .getGlobal().getMaxServerQuotaRange(), 0, 0, 0, 0), System.currentTimeMillis());
      List filteredStats = dataUsageStats.filterByHost(statSources);
      return filteredStats.size();
    } catch (SQLException e) {
      DataUsageStats.LOG.error("getAppsProtected error:" + e);
      return 0;
    } finally {
      // sqlDao is still null if reading or casting the stats field failed before the assignment,
      // and then there is nothing to close.
      if (sqlDao!=null) {
        sqlDao.close();
      }
    }
  }

  /**
   * Follows the same lifetime and window rules as getAppsProtected, but runs the dao's distinct
   * domains-and-sources query. After filterByHost, it hands the list to a BrowserAppCounter built
   * from the stats and the global config. The counter's Object result is cast to Integer and
   * widened to long. Only SQLException is turned into 0.
   */
  public static long getWebsitesProtected(DataUsageStats dataUsageStats,
      boolean isLifetime) {
    GlobalConfig config = MoboConfigInstance.get().getGlobal();

    BrowserAppCounter counter = new BrowserAppCounter(dataUsageStats, config);
    AbstractSqlDao sqlDao = null;

    try {
      if (isLifetime) {
        sqlDao = (MonthlyStatisticsDao) dataUsageStats.secondaryStats;
        sqlDao.flush();

        final List filteredStats =
            dataUsageStats.filterByHost(((MonthlyStatisticsDao) sqlDao).findDistinctDomainsAndSources());

        return (Integer) counter.func(filteredStats);
      }

      sqlDao = (UserStatisticsDatabase) dataUsageStats.primaryStats;
      sqlDao.flush();

      final List filteredStats =
          dataUsageStats.filterByHost(((UserStatisticsDatabase) sqlDao)
              .getDistinctDomainSources(NetUtils
                  .buildTimeMillis(null, null, null, -MoboConfigInstance.get().getGlobal()
                      .getMaxServerQuotaRange(), 0, 0, 0, 0), System.currentTimeMillis()));
      return (Integer) counter.func(filteredStats);
    } catch (SQLException e) {
      DataUsageStats.LOG.error("getWebsitesProtected error:" + e);
      return 0;
    } finally {
      if (sqlDao != null) {
        sqlDao.close();
      }
    }
  }

  /**
   * Lifetime passes null as the day count, and the last period passes the quota range in days. The
   * byte total is then formatted with the given units, with the bulk flag set.
   */
  public static String getWifiBytesProtected(DataUsageStats dataUsageStats, boolean isLifetime, String[] units) {
    Integer daysToCount = isLifetime ? null : MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange();
    long protectedBytes = dataUsageStats.computeProtectedBytes(daysToCount);
    return TextUtils2.formatCount(protectedBytes, true, units);
  }

  /**
   * Inflates the title and content layouts separately and wraps the context in a
   * ContextThemeWrapper so customStyle applies. The confirm and cancel ids must exist in the
   * content layout and the title id in the title layout, because findViewById results are used
   * without a null check. text must be non-null. Confirm starts the intent and then dismisses;
   * cancel only dismisses.
   */
  public static AlertDialog createDialog(final Context context, final int customStyle, int layoutId, int titleResourceId, String title, int contentLayoutId, int textResourceId, String text, int confirmViewId, final Intent confirmActionIntent, int cancelViewId, boolean isCancelable) {

    LayoutInflater inflater = LayoutInflater.from(context);
    View titleView = inflater.inflate(layoutId, null);
    TextView titleTextView = (TextView) titleView.findViewById(titleResourceId);
    titleTextView.setText(title);

    View contentView = inflater.inflate(contentLayoutId, null);
    final TextView contentTextView = (TextView) contentView.findViewById(textResourceId);
    // %%APPNAME%% is replaced before Html.fromHtml, so the text may carry HTML markup around the
    // name.
    contentTextView.setText(Html.fromHtml(text.replace("%%APPNAME%%", CacheUtilities.getApplicationName(context))));

    // The dialog is built before the listeners are attached because both click handlers capture it
    // to dismiss it.
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, customStyle)).setCustomTitle(titleView).setView(contentView).setCancelable(isCancelable).create();

    View confirmButton = contentView.findViewById(confirmViewId);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        context.startActivity(confirmActionIntent);
        dialog.dismiss();
      }
    });
    View cancelButton = contentView.findViewById(cancelViewId);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    return (dialog);
  }

  /**
   * Returns the count of protected wi-fi sessions.
   * @param isLifetime if true, returns the number we track for all time, otherwise returns the number for the last period
   * @return the number of wi-fi sessions that we protected
   */
  public static String getProtectedWifiSessions(boolean isLifetime) {
    return isLifetime ? protectedWifiSessionsAllTime : protectedWifiSessionsLastPeriod;
  }

  /**
   * @param isLifetime if true, the wi-fi bytes protected for all time, otherwise for the last period
   * @return the formatted amount of wi-fi data that was protected
   */
  public static String getSavingsText(boolean isLifetime) {
    return isLifetime ? wifiBytesProtectedAllTime : wifiBytesProtectedLastPeriod;
  }

  /**
   * The data saved over all the stored statistics, formatted with the units, as the stats task
   * computes it.
   */
  public static String getMonthlySize(Context context, PreferencesApi preferences, DaoProvider daoProvider, SessionProvider sessionProvider, SessionManager sessionManager, CacheBackend cacheUsage) {
    // Builds a fresh DataUsageStats on each call and sums all stored stats. It queries the stores
    // directly instead of returning the cached monthlyDataSavings.
    DataUsageStats dataUsageStats = createStats(context, preferences, daoProvider, sessionProvider, sessionManager, cacheUsage);
    return TextUtils2.formatCount(DataUsageStats.sumBytes(dataUsageStats.getAllStats()), true, DataUsageStats.UNITS.toArray(new String[0]));
  }

  /**
   * Reformats a size written as "number unit" with the given units.
   */
  public static String formatSize(String size, boolean bulkUnit, String[] units) {
    // Parses the text back into a count with the same units, then formats it again with the
    // requested bulk flag.
    return TextUtils2.formatCount(TextUtils2.parseSize(size, units), bulkUnit, units);
  }

  /**
   * Collects the daos and the session and passes them to a SeriesUpdateListener, which is returned
   * as the DataUsageStats. A new directory reader factory is made on each call.
   */
  public static DataUsageStats createStats(Context context, PreferencesApi preferences, DaoProvider daoProvider, SessionProvider sessionProvider, SessionManager sessionManager, CacheBackend cacheUsage) {

    AccountFileDao headersDao = daoProvider.getHeaderDao();
    AccountFileDao filesDao = daoProvider.getFileDao();
    ResponseStore bodiesDao = daoProvider.getBodyDao();
    AccountFileStore accountDao = daoProvider.getAccountDao();
    ResponseHashStore cookiesDao = daoProvider.getCookieDao();
    SessionHandle session = sessionProvider.getSession();
    CombinedDb requestDao = daoProvider.getRequestDao();
    DefaultDirectoryReaderFactory directoryReaderFactory = new DefaultDirectoryReaderFactory();
    AccountManager accountManager = null;
    PreferencesManager preferencesManager = null;
    // Both managers are fetched in one try. If getAccountManager succeeds but
    // getPreferencesManager throws, the account manager is kept and the preferences manager stays
    // null.
    try {
      accountManager = sessionManager.getAccountManager();
      preferencesManager = sessionManager.getPreferencesManager();
    } catch (IllegalStateException e) {
      // continue without the managers
    }

    return new SeriesUpdateListener(headersDao, filesDao, bodiesDao, accountDao, cookiesDao, session, requestDao, preferencesManager, accountManager, directoryReaderFactory, preferences, context, cacheUsage);
  }

  /**
   * Ignores its params and returns the monthly savings text. It writes its results into the
   * enclosing class's static fields. scanRequests and allTime are mutable and are read only when
   * doInBackground runs.
   */
  public static class StatsLoadTask extends AsyncTask<Object, Object, Object> {
    public final Context context;
    public final Logger logger;
    public final PreferencesApi prefs;
    public final DaoProvider dao;
    public final SessionManager sessionManager;
    public final SessionProvider sessionProvider;
    public boolean scanRequests;
    public boolean allTime;
    public final CacheBackend cacheBackend;

    public StatsLoadTask(Context context, Logger logger, PreferencesApi prefs, DaoProvider dao, SessionManager sessionManager, SessionProvider sessionProvider, boolean scanRequests, boolean allTime, CacheBackend cacheBackend) {
        this.context = context;
        this.logger = logger;
        this.prefs = prefs;
        this.dao = dao;
        this.sessionManager = sessionManager;
        this.sessionProvider = sessionProvider;
        this.scanRequests = scanRequests;
        this.allTime = allTime;
        this.cacheBackend = cacheBackend;
      }

    @Override
    public Object doInBackground(Object... params) {
      // Each run builds its own stats object and does not reuse one from an earlier run.
      DataUsageStats dataUsageStats = createStats(context, prefs, dao, sessionProvider, sessionManager, cacheBackend);
      String[] units = DataUsageStats.UNITS.toArray(new String[0]);
      monthlyDataSavings = TextUtils2.formatCount(DataUsageStats.sumBytes(dataUsageStats.getAllStats()), true, units);

      // This reporting period drives the session counts and the blocked, scanned and boosted
      // figures. Wi-fi bytes, apps and websites use the quota range instead, so the two windows
      // can differ.
      final int wifiSessionReportingPeriodDays = MoboConfigInstance.get().getGlobal().getWifiSessionsReportingPeriodDays();
      updateWifiSessionCounts(dao, wifiSessionReportingPeriodDays, logger);

      // Without allTime, the all-time session fields keep whatever an earlier run stored.
      if (allTime)
        updateWifiSessionCounts(dao, null, logger);

      wifiBytesProtectedLastPeriod = getWifiBytesProtected(dataUsageStats, false, units);
      appsProtectedLastPeriod = getAppsProtected(dataUsageStats, false);
      websitesProtectedLastPeriod = getWebsitesProtected(dataUsageStats, false);

      if (allTime) {
        wifiBytesProtectedAllTime = getWifiBytesProtected(dataUsageStats, true, units);
        appsProtectedAllTime = getAppsProtected(dataUsageStats, true);
        websitesProtectedAllTime = getWebsitesProtected(dataUsageStats, true);
      }

      // With no session provider, maliciousSitesBlocked keeps its earlier value.
      if (sessionProvider != null) {
        maliciousSitesBlocked = String.valueOf(dataUsageStats.blockedCount(wifiSessionReportingPeriodDays));
      }

      // Scanned requests are counted only when scanRequests is set; otherwise the field keeps its
      // earlier value.
      if (scanRequests) {
        safeWebRequestsScanned = String.valueOf(dataUsageStats.countRequestsScanned(wifiSessionReportingPeriodDays));
      }

      // If the result is null, both byte fields and the increase keep their earlier values.
      final DataUsageStats.BoostResult wifiBoostedBytesInfo = dataUsageStats.getBoostedBytes(wifiSessionReportingPeriodDays);
      if (wifiBoostedBytesInfo != null) {
        boostedBytesLastPeriod = wifiBoostedBytesInfo.boostedBytes;
        totalBytesLastPeriod = wifiBoostedBytesInfo.totalBytes;
        logger.warn("DTSTAT: Boosted bytes: {} totalBytesLastPeriod: {}", boostedBytesLastPeriod, totalBytesLastPeriod);

        // The increase is taken only when the total is nonzero; otherwise
        // boostedPerformanceIncrease keeps its previous value while the byte fields are already
        // updated.
        if (totalBytesLastPeriod != 0) {
          boostedPerformanceIncrease = wifiBoostedBytesInfo.performanceIncrease();
          logger.warn("DTSTAT: PerformanceIncrease: {}", boostedPerformanceIncrease);

        } else {
          logger.warn("Total bytes not available");
        }
      } else {
        logger.warn("wifiBoostedBytesInfo is null, not updating wi-fi boosted bytes info");
      }

      // The same text stored in monthlyDataSavings is the task's result.
      return monthlyDataSavings;
    }

  }

  /**
   * The window token of the focused view is used to hide the keyboard; with no focus, a new
   * unattached view is used, whose token is null. The final call hides input that was shown
   * implicitly.
   */
  public static void hideKeyboard(Activity activity) {
    // Returns quietly when the activity has no input method service.
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    //Find the currently focused view, so we can grab the correct window token from it.
    if (imm == null)
      return;

    View view = activity.getCurrentFocus();
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view != null) {
      view.clearFocus();
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    } else {
      view = new View(activity);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    // Runs after either branch. For the new unattached view, the token passed is null.
    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

  }

  /**
   * The main screen keeps its cover (v_cover) up from onResume until it knows it stays; a
   * permission prompt means it stays, so the cover is lifted (as MainMoboActivity.hideScreenCover
   * does) and the prompt shows over the screen itself.
   */
  public static void prepareForPermissionPrompt(Activity activity) {
    // Throws if the current layout has no v_cover view.
    activity.findViewById(ViewIds.v_cover).setVisibility(View.GONE);
  }

  /**
   * Returns null for null or empty text. For each declared field of the class, every %%fieldName%%
   * token is replaced by the field's static value, and tokens that match no field are left as they
   * are. For example, with appsProtectedLastPeriod at 7, "Apps: %%appsProtectedLastPeriod%%"
   * becomes "Apps: 7" unless the name contains the first unit.
   */
  public static String replacePlaceholders(String text, String[] units) {
    if (StringUtils.isEmpty(text)) {
      return null;
    }
    Field[] fields = UIHelper.class.getDeclaredFields();
    for (Field field : fields) {
      // Builds the token by wrapping the field name in %% on both sides.
      String placeholder = FormatHelper.newBuilder("%%").append(field.getName()).append("%%").toString();

      if (text.contains(placeholder)) {
        String fieldValue;

        try {
          field.setAccessible(true);
          Object value = field.get(null);
          // Primitive long fields come back boxed as Long. Only those whose name contains
          // units[0], as given or lowercased, are formatted as sizes, so units needs at least one
          // element only when a Long field is matched. If units[0] were "Bytes",
          // boostedBytesLastPeriod would become a size while appsProtectedLastPeriod stays a plain
          // number. Double fields are always printed as they are.
          if ((value instanceof Long) && ((field.getName().contains(units[0]) || field.getName().contains(units[0].toLowerCase())))) {
            value = TextUtils2.formatCount(field.getLong(null), true, units);
          }
          fieldValue = String.valueOf(value);
        } catch (IllegalAccessException e) {
          // The access failure is rethrown unchecked, carrying only its message.
          throw new IllegalStateException(e.getMessage());
        }

        text = text.replace(placeholder, fieldValue);
      }
    }

    return text;
  }

  /**
   * Enables JavaScript, zoom with on-screen controls, DOM storage and automatic image loading, and
   * denies file access. Cache mode 2 is WebSettings.LOAD_NO_CACHE, so pages are always loaded from
   * the network.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public static void configureWebView(WebView info) {

    info.getSettings().setJavaScriptEnabled(true);
    info.getSettings().setSupportZoom(true);
    info.getSettings().setBuiltInZoomControls(true);
    info.getSettings().setDisplayZoomControls(true);
    info.getSettings().setDomStorageEnabled(true);
    info.getSettings().setLoadsImagesAutomatically(true);
    info.getSettings().setAllowFileAccess(false);
    info.getSettings().setCacheMode(2);
  }

  public static boolean isNotWifi(String link) {
    //Matches names ending in "wifi", "wi-fi" or "wi fi", in any case
    Pattern p = Pattern.compile("(?i)wi[ -]?fi$");
    Matcher m = p.matcher(link);
    // find() with a $ anchor matches only at the end, so "Home WiFi" gives false and "wifi-home"
    // gives true.
    return !m.find();
  }

  /**
   * Uses the localized detailed battery-saver text, and its confirm button opens the system
   * battery optimization settings. The dialog is cancelable and already showing when it is
   * returned.
   */
  public static AlertDialog createBatteryDialog(Context context) {
    final AlertDialog dialog = UIHelper.createDialog(
        context,
        StyleRes.myDialog,
        LayoutRes.add_security_dialog_title,
        ViewIds.add_security_dialog_title_text,
        CacheUtilities.getApplicationName(context),
        LayoutRes.battery_saver_disabled_dialog,
        ViewIds.dialog_description,
        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.batterySaverReenableDetailed.name()),
        ViewIds.dialog_next_button,
        new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"),
        ViewIds.dialog_cancel_button,
        true
    );
    dialog.show();
    return dialog;
  }

  /**
   * Stores the number of wi-fi sessions and number of secured wi-fi sessions over the given number of days,
   * or for all time when days is null
   */
  public static void updateWifiSessionCounts(DaoProvider daoProvider, Integer days, Logger logger) {
    // Counter rxBytesA is stored as protected sessions and rxBytesB as unprotected; the total is
    // their sum as longs. For example, 3 and 2 store "3", "2" and "5". totalA() supplies the
    // accelerated count. A null days value fills the all-time fields, and any number fills the
    // last-period fields.
    DataUsageCounters counts = JsonUtils.loadCounters(daoProvider.getRequestDao(), days, logger);

    if (days != null) {
      protectedWifiSessionsLastPeriod = String.valueOf(counts.rxBytesA);
      unProtectedWifiSessionsLastPeriod = String.valueOf(counts.rxBytesB);
      totalWifiSessionsLastPeriod = String.valueOf(Long.valueOf(counts.rxBytesA) + Long.valueOf(counts.rxBytesB));
      totalWifiSessionsAcceleratedLastPeriod = String.valueOf(counts.totalA());
      FormatHelper.logLine(new StringBuilder("DTSTAT: updateWifiSessionCounts() days="+days + "\n" + "protectedWifiSessionsLastPeriod=" + protectedWifiSessionsLastPeriod + "\n" + "unProtectedWifiSessionsLastPeriod = " + unProtectedWifiSessionsLastPeriod + "\n" + "totalWifiSessionsLastPeriod = " + totalWifiSessionsLastPeriod + "\n" + "totalWifiSessionsAcceleratedLastPeriod = "), totalWifiSessionsAcceleratedLastPeriod, logger);
    } else {
      protectedWifiSessionsAllTime = String.valueOf(counts.rxBytesA);
      unProtectedWifiSessionsAllTime = String.valueOf(counts.rxBytesB);
      totalWifiSessionsAllTime = String.valueOf(Long.valueOf(counts.rxBytesA) + Long.valueOf(counts.rxBytesB));
      totalWifiSessionsAcceleratedAllTime = String.valueOf(counts.totalA());
      FormatHelper.logLine(FormatHelper.newBuilder("DTSTAT: updateWifiSessionCounts() days=NULL").append("\n").append("protectedWifiSessionsAllTime=").append(protectedWifiSessionsAllTime).append("\n").append("unProtectedWifiSessionsAllTime = ").append(unProtectedWifiSessionsAllTime).append("\n").append("totalWifiSessionsAllTime = ").append(totalWifiSessionsAllTime).append("\n").append("totalWifiSessionsAcceleratedAllTime = "), totalWifiSessionsAcceleratedAllTime, logger);
    }
  }


  /**
   * Whether " Wi-Fi" should follow the network name in a message: not when the name already says
   * so.
   */
  public static boolean needsWifiSuffix(String ssid) {
    // A null ssid gives false. Unlike isNotWifi, the match is anywhere in the name and ignores "wi
    // fi": "Cafe WiFi" gives false, "Cafe" gives true and "Wi Fi Lounge" gives true. Lowercasing
    // uses Locale.ROOT so the result does not depend on the device language.
    if (ssid == null) {
      return false;
    }
    String name = ssid.toLowerCase(java.util.Locale.ROOT);
    return !name.contains("wifi") && !name.contains("wi-fi");
  }
}
