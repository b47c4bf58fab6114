/*
 * Holds the settings for one crawl or sync run: depth limits, timeouts, error classification,
 * download and exclusion matching, and per-path compare and eventable rules, with defaults set on
 * the fields. Most members are plain accessors, and the logic sits in the matchers. isDownload
 * checks a URL's last path segment first against the configured download matchers and then against
 * a lazily built static list of file-extension patterns. isFatalError and isResettableError test a
 * throwable against configured name lists. Several getters throw WrappedException when their
 * setting is unset, and setDepth clamps against depthMax, so depthMax has to be set first for the
 * clamp to apply.
 */
package com.velledex.common.config;

import account.store.Account2;
import proxy.model.CloneableBase;
import app.cache.error.WrappedException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class CrawlConfig implements MoboConfigBase {
  /**
   * Built once by getDownloadsUrls and then shared by every instance of the class.
   */
  private static RequestMatcherConfig[] DOWNLOADS_URLS;
  /**
   * setDepthMax caps with the literal 99 rather than this constant, so a change here must be made
   * in both places.
   */
  public static final int MAX_SYNC_DEPTH = 99;
  public static final String MOBO_SYNC_ELEM_ATTR = "MOBO_SYNC";
  public static final int MIN_SYNC_DEPTH = 1;
  private static final long serialVersionUID = 307821354678616323L;
  private CompareConfig[] compares;
  private String currentElementAttr = MOBO_SYNC_ELEM_ATTR;
  private int depth = MIN_SYNC_DEPTH;
  /**
   * -1 means no custom maximum: getDepthMax throws while the value is negative, and setDepth
   * clamps only once it is above zero.
   */
  private int depthMax = -1;
  private DialogConfig[] dialogs = new DialogConfig[0];
  private RequestMatcherConfig[] downloads = new RequestMatcherConfig[0];
  private EventableConfig[] eventableCandidates;
  private EventableConfig[] eventables;
  private RequestMatcherConfig[] excludes;
  /**
   * Each entry is compared with a throwable's simple class name and is also used as a regex over
   * its message.
   */
  private String[] fatalErrors = new String[]{IllegalAccessException.class.getSimpleName(), InterruptedException.class.getSimpleName()};
  private AccountMatchConfig[] includes;
  private String restoreMode;
  private double threshold = 0.0D;
  private int timeout = 60000;
  /**
   * Five minutes expressed in milliseconds, which is 300000.
   */
  private long timeoutFile = TimeUnit.MINUTES.toMillis(5L);
  private boolean stopOnError = false;
  private boolean waitQuiesced = true;
  private boolean attrNameLowerCase = true;
  private boolean urlScoped = true;
  private boolean urlAccountScoped = false;
  private boolean detectDownload = true;
  private boolean downloadEndsNav = false;
  private boolean downloadWithoutNav = false;
  private boolean newWindowEndsNav = true;
  private int maxAsyncConcurrent = 5;
  private long minFreshTime = -1L;
  private int maxPendingRetries = 3;
  private boolean skipNavReloadOnLast = true;
  private boolean reloadOnEventableError = true;
  private boolean restartOnEventableError = false;
  /**
   * Uses the same name-or-message matching as fatalErrors, applied by isResettableError.
   */
  private String[] resettableErrors = {TimeoutException.class.getSimpleName()};
  private int priority = -1;
  private boolean autoHttpDecode = true;
  private boolean incrSyncPausable = false;
  private boolean incrSyncCancellable = false;
  private boolean incrSyncInBackground = true;
  private int incrSyncProcessExitDelay = 10000;
  private boolean remoteSyncPausable = true;
  private boolean remoteSyncCancellable = true;
  private boolean remoteSyncInBackground = false;
  private int remoteSyncProcessExitDelay = 10000;
  private int idleCpuThreshold = 30;
  private boolean requireIdleCpu = false;
  /**
   * Null means getProgressTimeout derives the value from timeout and the multiplier below.
   */
  private Long progressTimeout = null;
  private int DEFAULT_PROGRESSTIMEOUT_MULTIPLIER = 5;
  private boolean restoreToBrowserUrl = false;

  /**
   * Synchronized lazy initialisation, so concurrent first callers build the array only once. The
   * patterns cover common document, image, media, archive and executable extensions, and
   * isDownload tries them only after the instance's own downloads.
   */
  private static synchronized RequestMatcherConfig[] getDownloadsUrls() {
    if (DOWNLOADS_URLS == null) {
      DOWNLOADS_URLS = new RequestMatcherConfig[]{new RequestMatcherConfig(".*\\.pdf"),
          new RequestMatcherConfig(".*\\.doc.?"), new RequestMatcherConfig(".*\\.ppt.?"),
          new RequestMatcherConfig(".*\\.pps.?"), new RequestMatcherConfig(".*\\.xls.?"),
          new RequestMatcherConfig(".*\\.xs[nf]"), new RequestMatcherConfig(".*\\.xml"),
          new RequestMatcherConfig(".*\\.msg"),

          new RequestMatcherConfig(".*\\.bmp"), new RequestMatcherConfig(".*\\.jpg"),
          new RequestMatcherConfig(".*\\.jpeg"), new RequestMatcherConfig(".*\\.gif"),
          new RequestMatcherConfig(".*\\.png"), new RequestMatcherConfig(".*\\.wmv"),
          new RequestMatcherConfig(".*\\.mov"),

          new RequestMatcherConfig(".*\\.mpg"), new RequestMatcherConfig(".*\\.mpeg"),
          new RequestMatcherConfig(".*\\.mp4"), new RequestMatcherConfig(".*\\.mp4v"),
          new RequestMatcherConfig(".*\\.wav"), new RequestMatcherConfig(".*\\.mp3"),
          new RequestMatcherConfig(".*\\.zip.?"), new RequestMatcherConfig(".*\\.exe")};
    } return DOWNLOADS_URLS;
  }

  public CompareConfig[] getCompares() {
    return this.compares;
  }

  /**
   * Returns a shared empty list when no compares are set; otherwise it returns a new list of the
   * matching entries in configuration order.
   */
  public List<CompareConfig> getComparesBySubPath(String subPath, boolean context) {
    if (this.compares == null) {
      return Collections.emptyList();
    } LinkedList<CompareConfig> result = new LinkedList();
    CompareConfig[] compareConfigs = this.compares;
    int j = compareConfigs.length;
    for (int i = 0; i < j; i++) {
      CompareConfig compare = compareConfigs[i];
      if (compare.isMatch(subPath, context)) {
        result.add(compare);
      } } return result;
  }

  public String getCurrentElementAttr() {
    return this.currentElementAttr;
  }

  public int getDepth() {
    return this.depth;
  }

  /**
   * Throws rather than returning the -1 default, so callers can tell that no maximum is set; a
   * stored 0 is returned as it is.
   */
  public int getDepthMax() throws WrappedException {
    if (this.depthMax < 0) {
      throw new WrappedException("No custom sync depth defined");
    } return this.depthMax;
  }

  public DialogConfig[] getDialogs() {
    return this.dialogs;
  }

  public RequestMatcherConfig[] getDownloads() {
    return this.downloads;
  }

  public EventableConfig[] getEventableCandidates() {
    return this.eventableCandidates;
  }

  /**
   * Unlike getEventablesBySubPath, a missing candidate array is reported as an error instead of
   * being passed to the helper.
   */
  public List<EventableConfig> getEventableCandidatesBySubPath(String subPath, boolean context)
      throws WrappedException {
    if (this.eventableCandidates == null) {
      throw new WrappedException("No candidates configured");
    } return EventableConfig.getEventablesHelper(this.eventableCandidates, subPath, context);
  }

  public EventableConfig[] getEventables() {
    return this.eventables;
  }

  public List<EventableConfig> getEventablesBySubPath(String subPath, boolean context) {
    return EventableConfig.getEventablesHelper(this.eventables, subPath, context);
  }

  public RequestMatcherConfig[] getExcludes() {
    return this.excludes;
  }

  public String[] getFatalErrors() {
    return this.fatalErrors;
  }

  public int getIdleCpuThreshold() {
    return this.idleCpuThreshold;
  }

  public AccountMatchConfig[] getIncludes() {
    return this.includes;
  }

  public int getIncrSyncProcessExitDelay() {
    return this.incrSyncProcessExitDelay;
  }

  /**
   * Delegates to AccountMatchConfig.getFirstMatch over includes, and any WrappedException it
   * raises reaches the caller.
   */
  public AccountMatchConfig getMatchingInclude(Account2 account, boolean urlAccount, String url,
      String content, String lastEventedNetworkReq) throws WrappedException {
    return AccountMatchConfig.getFirstMatch(this.includes, account, urlAccount, url, content,
        lastEventedNetworkReq);
  }

  public int getMaxAsyncConcurrent() {
    return this.maxAsyncConcurrent;
  }

  public int getMaxPendingRetries() {
    return this.maxPendingRetries;
  }

  public long getMinFreshTime() {
    return this.minFreshTime;
  }

  public int getPriority() {
    return this.priority;
  }

  /**
   * Without an explicit value the result is timeout times the multiplier, for example 60000 * 5 =
   * 300000.
   */
  public long getProgressTimeout() {
    return this.progressTimeout == null ? this.timeout *
        this.DEFAULT_PROGRESSTIMEOUT_MULTIPLIER : this.progressTimeout;
  }

  public int getRemoteSyncProcessExitDelay() {
    return this.remoteSyncProcessExitDelay;
  }

  public String[] getResettableErrors() {
    return this.resettableErrors;
  }

  /**
   * Throws while no restore mode has been set, instead of returning null.
   */
  public String getRestoreMode() throws WrappedException {
    if (this.restoreMode == null) {
      throw new WrappedException("No restore mode set");
    } return this.restoreMode;
  }

  public int getSyncProcessExitDelay(CloneableBase cloneable) {
    throw null;
  }

  public double getThreshold() {
    return this.threshold;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public long getTimeoutFile() {
    return this.timeoutFile;
  }

  public boolean isAttrNameLowerCase() {
    return this.attrNameLowerCase;
  }

  public boolean isAutoHttpDecode() {
    return this.autoHttpDecode;
  }

  public boolean isDetectDownload() {
    return this.detectDownload;
  }

  /**
   * Only the last path segment is matched. Configured downloads are tried before the built-in
   * list, and the first match returns true.
   */
  public boolean isDownload(boolean urlAccount, String url, String content,
      String lastEventedNetworkReq) {
    // For a/b/report.pdf#p2 this step leaves report.pdf#p2. A URL that ends in '/' has no segment
    // after the slash, so it is kept whole.
    int slashIndex = url.lastIndexOf('/');
    if (slashIndex >= 0 && slashIndex < url.length() - 1) {
      url = url.substring(slashIndex + 1);
    } int anchorIndex = url.indexOf('#');
    // Strips the fragment, turning report.pdf#p2 into report.pdf. A '#' at index 0 is left in
    // place because of the > 0 test.
    if (anchorIndex > 0) {
      url = url.substring(0, anchorIndex);
    }
    RequestMatcherConfig[] configs = this.downloads;
    RequestMatcherConfig[] matchers = configs;
    int i = matchers.length;
    for (int k = 0; k < i; k++) {
      RequestMatcherConfig element = matchers[k];
      if (element.isMatch(urlAccount, url, content, lastEventedNetworkReq)) {
        return true;
      } }

    // Reached only when none of the configured download matchers accepted the URL.
    configs = getDownloadsUrls();
    matchers = configs;
    i = matchers.length;
    for (int k = 0; k < i; k++) {
      RequestMatcherConfig element = matchers[k];
      if (element.isMatch(urlAccount, url, content, lastEventedNetworkReq)) {
        return true;
      } }

    return false;
  }

  public boolean isDownloadEndsNav() {
    return this.downloadEndsNav;
  }

  public boolean isDownloadWithoutNav() {
    return this.downloadWithoutNav;
  }

  /**
   * A WrappedException from getFirstMatch is taken as "no match"; any normal return counts as
   * excluded.
   */
  public boolean isExcluded(boolean urlAccount, String url, String content,
      String lastEventedNetworkReq) {
    try {
      RequestMatcherConfig.getFirstMatch(this.excludes, urlAccount, url, content,
          lastEventedNetworkReq);
      return true;
    } catch (WrappedException e) {}
    return false;
  }

  /**
   * A throwable is fatal when its simple class name equals an entry, or when its non-null message
   * matches the entry as a whole regex through String.matches. With the defaults, an
   * InterruptedException is fatal by its name.
   */
  public boolean isFatalError(Throwable error) {
    String[] errorNames = this.fatalErrors;
    int i = errorNames.length;
    for (int k = 0; k < i; k++) {
      String name = errorNames[k];
      if ((error.getClass().getSimpleName().equals(name)) ||
          ((error.getMessage() != null) && (error.getMessage().matches(name)))) {
        return true;
      } }

    return false;
  }

  public boolean isIncrSyncCancellable() {
    return this.incrSyncCancellable;
  }

  public boolean isIncrSyncInBackground() {
    return this.incrSyncInBackground;
  }

  public boolean isIncrSyncPausable() {
    return this.incrSyncPausable;
  }

  public boolean isNewWindowEndsNav() {
    return this.newWindowEndsNav;
  }

  public boolean isReloadOnEventableError() {
    return this.reloadOnEventableError;
  }

  public boolean isRemoteSyncCancellable() {
    return this.remoteSyncCancellable;
  }

  public boolean isRemoteSyncInBackground() {
    return this.remoteSyncInBackground;
  }

  public boolean isRemoteSyncPausable() {
    return this.remoteSyncPausable;
  }

  public boolean isRequireIdleCpu() {
    return this.requireIdleCpu;
  }

  /**
   * Uses the same matching as isFatalError, but against resettableErrors. By default a
   * TimeoutException qualifies by its simple name.
   */
  public boolean isResettableError(Throwable error) {
    String[] errorNames = this.resettableErrors;
    int i = errorNames.length;
    for (int k = 0; k < i; k++) {
      String name = errorNames[k];
      if ((error.getClass().getSimpleName().equals(name)) ||
          ((error.getMessage() != null) && (error.getMessage().matches(name)))) {
        return true;
      } }

    return false;
  }

  public boolean isRestartOnEventableError() {
    return this.restartOnEventableError;
  }

  public boolean isRestoreToBrowserUrl() {
    return this.restoreToBrowserUrl;
  }

  public boolean isSkipNavReloadOnLast() {
    return this.skipNavReloadOnLast;
  }

  public boolean isStopOnError() {
    return this.stopOnError;
  }

  public boolean isUrlAccountScoped() {
    return this.urlAccountScoped;
  }

  public boolean isUrlScoped() {
    return this.urlScoped;
  }

  public boolean isWaitQuiesced() {
    return this.waitQuiesced;
  }

  public void setAttrNameLowerCase(boolean attrNameLowerCase) {
    this.attrNameLowerCase = attrNameLowerCase;
  }

  public void setAutoHttpDecode(boolean autoHttpDecode) {
    this.autoHttpDecode = autoHttpDecode;
  }

  public void setCompares(CompareConfig[] compares) {
    this.compares = compares;
  }

  public void setCurrentElementAttr(String currentElementAttr) {
    this.currentElementAttr = currentElementAttr;
  }

  /**
   * Clamps only when depthMax is positive: with depthMax at 10, setDepth(15) stores 10, while with
   * depthMax at -1 or 0 the value is stored unchanged. Setting depthMax later does not re-clamp a
   * depth that is already stored.
   */
  public void setDepth(int depth) {
    if (this.depthMax > 0) {
      this.depth = (depth > this.depthMax ? this.depthMax : depth);
    } else {
      this.depth = depth;
    } }

  /**
   * Caps the value at 99, so 150 becomes 99. Values below zero are kept and leave getDepthMax
   * throwing.
   */
  public void setDepthMax(int depthMax) {
    this.depthMax = (depthMax > 99 ? 99 : depthMax);
  }

  public void setDetectDownload(boolean detectDownload) {
    this.detectDownload = detectDownload;
  }

  public void setDialogs(DialogConfig[] dialogs) {
    this.dialogs = dialogs;
  }

  public void setDownloadEndsNav(boolean downloadEndsNav) {
    this.downloadEndsNav = downloadEndsNav;
  }

  public void setDownloadWithoutNav(boolean downloadWithoutNav) {
    this.downloadWithoutNav = downloadWithoutNav;
  }

  public void setDownloads(RequestMatcherConfig[] downloads) {
    this.downloads = downloads;
  }

  public void setEventableCandidates(EventableConfig[] eventableCandidates) {
    this.eventableCandidates = eventableCandidates;
  }

  public void setEventables(EventableConfig[] eventables) {
    this.eventables = eventables;
  }

  public void setExcludes(RequestMatcherConfig[] excludes) {
    this.excludes = excludes;
  }

  public void setFatalErrors(String[] fatalErrors) {
    this.fatalErrors = fatalErrors;
  }

  public void setIdleCpuThreshold(int idleCpuThreshold) {
    this.idleCpuThreshold = idleCpuThreshold;
  }

  public void setIncludes(AccountMatchConfig[] includes) {
    this.includes = includes;
  }

  public void setIncrSyncCancellable(boolean incrSyncCancellable) {
    this.incrSyncCancellable = incrSyncCancellable;
  }

  public void setIncrSyncInBackground(boolean incrSyncInBackground) {
    this.incrSyncInBackground = incrSyncInBackground;
  }

  public void setIncrSyncPausable(boolean incrSyncPausable) {
    this.incrSyncPausable = incrSyncPausable;
  }

  public void setIncrSyncProcessExitDelay(int incrSyncProcessExitDelay) {
    this.incrSyncProcessExitDelay = incrSyncProcessExitDelay;
  }

  public void setMaxAsyncConcurrent(int maxAsyncConcurrent) {
    this.maxAsyncConcurrent = maxAsyncConcurrent;
  }

  public void setMaxPendingRetries(int maxPendingRetries) {
    this.maxPendingRetries = maxPendingRetries;
  }

  public void setMinFreshTime(long minFreshTime) {
    this.minFreshTime = minFreshTime;
  }

  public void setNewWindowEndsNav(boolean newWindowEndsNav) {
    this.newWindowEndsNav = newWindowEndsNav;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  /**
   * Boxes the value so that getProgressTimeout stops deriving it from timeout; no setter here puts
   * it back to null.
   */
  public void setProgressTimeout(long progressTimeout) {
    this.progressTimeout = Long.valueOf(progressTimeout);
  }

  public void setReloadOnEventableError(boolean reloadOnEventableError) {
    this.reloadOnEventableError = reloadOnEventableError;
  }

  public void setRemoteSyncCancellable(boolean remoteSyncCancellable) {
    this.remoteSyncCancellable = remoteSyncCancellable;
  }

  public void setRemoteSyncInBackground(boolean remoteSyncInBackground) {
    this.remoteSyncInBackground = remoteSyncInBackground;
  }

  public void setRemoteSyncPausable(boolean remoteSyncPausable) {
    this.remoteSyncPausable = remoteSyncPausable;
  }

  public void setRemoteSyncProcessExitDelay(int remoteSyncProcessExitDelay) {
    this.remoteSyncProcessExitDelay = remoteSyncProcessExitDelay;
  }

  public void setRequireIdleCpu(boolean requireIdleCpu) {
    this.requireIdleCpu = requireIdleCpu;
  }

  public void setResettableErrors(String[] resettableErrors) {
    this.resettableErrors = resettableErrors;
  }

  public void setRestartOnEventableError(boolean restartOnEventableError) {
    this.restartOnEventableError = restartOnEventableError;
  }

  public void setRestoreMode(String restoreMode) {
    this.restoreMode = restoreMode;
  }

  public void setRestoreToBrowserUrl(boolean restoreToBrowserUrl) {
    this.restoreToBrowserUrl = restoreToBrowserUrl;
  }

  public void setSkipNavReloadOnLast(boolean skipNavReloadOnLast) {
    this.skipNavReloadOnLast = skipNavReloadOnLast;
  }

  public void setStopOnError(boolean stopOnError) {
    this.stopOnError = stopOnError;
  }

  public void setThreshold(double threshold) {
    this.threshold = threshold;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setTimeoutFile(long timeoutFile) {
    this.timeoutFile = timeoutFile;
  }

  public void setUrlAccountScoped(boolean urlAccountScoped) {
    this.urlAccountScoped = urlAccountScoped;
  }

  public void setUrlScoped(boolean urlScoped) {
    this.urlScoped = urlScoped;
  }

  public void setWaitQuiesced(boolean waitQuiesced) {
    this.waitQuiesced = waitQuiesced;
  }

  /**
   * Validates each eventable entry and then each compare entry, skipping either array when it is
   * null. Candidates, dialogs, downloads and the other settings are not checked. If an entry's
   * validate throws, the entries after it are not reached.
   */
  @Override
  public void validate() {
    EventableConfig[] eventableConfigs = this.eventables;
    if (eventableConfigs != null) {
      EventableConfig[] eventableItems = eventableConfigs;
      int k = eventableItems.length;
      for (int j = 0; j < k; j++) {
        EventableConfig eventable = eventableItems[j];
        eventable.validate();
      } }

    CompareConfig[] compareConfigs = this.compares;
    if (compareConfigs != null) {
      CompareConfig[] compareItems = compareConfigs;
      int k = compareItems.length;
      for (int j = 0; j < k; j++) {
        CompareConfig compare = compareItems[j];
        compare.validate();
      } }
  }

  /**
   * Pairs a dialog text with an action. The constructor goes through setText, so textPattern is
   * compiled from the start and stays in step with text.
   */
  public class DialogConfig extends SubPathConfigAbstract {
    private static final long serialVersionUID = -3076908109981834340L;
    private String action;
    private String text;
    private Pattern textPattern;

    public DialogConfig(String aText, String anAction) {
      setText(aText);
      this.action = anAction;
    }

    public String getAction() {
      return this.action;
    }

    public String getText() {
      return this.text;
    }

    public Pattern getTextPattern() {
      return this.textPattern;
    }

    public void setAction(String action) {
      this.action = action;
    }

    /**
     * text is assigned before it is compiled, so a null or malformed text makes Pattern.compile
     * throw after text has already been replaced, leaving the old textPattern in place.
     */
    public void setText(String text) {
      this.text = text;
      // 32 is Pattern.DOTALL
      this.textPattern = Pattern.compile(text, 32);
    }
  }
}
