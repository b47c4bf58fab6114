/*
 * Runnable that fetches the content-blocked and threat-blocked counts in turn from their
 * configured endpoints, parses each with config, and passes their sum to the callback.
 */
package app.security.lookup;

import app.json.JsonParser;
import app.prefs.ResultCallback;

public class ContentBlockedCountTask implements Runnable {

  public final BlockedContentService service;
  public final JsonParser config;
  public final ResultCallback callback;

  public ContentBlockedCountTask(BlockedContentService service,
                                 JsonParser config,
                                 ResultCallback callback) {
    this.service = service;
    this.config = config;
    this.callback = callback;
  }

  @Override
  public void run() {
    // Any exception from either fetch or either parse is logged and the callback is skipped, so a
    // partial count is never delivered.
    try {
      String contentBlockedResult = service.fetch(
              service.settings.getContentBlockedCount().getUrl(),
              service.settings.getContentBlockedCount().getHeaders(),
              service.settings.getContentBlockedCount().getVerb(),
              null,
              service.settings.getContentBlockedCount().getUsername(),
              service.settings.getContentBlockedCount().getPassword(),
              service.settings.getContentBlockedCount().getRequestTimeoutMS());

      int blocked = service.parseCount(contentBlockedResult, config);

      // The second request starts only after the first response has been parsed; the two run one
      // after the other, not in parallel.
      String threatBlockedResult = service.fetch(
              service.settings.getThreatBlockedCount().getUrl(),
              service.settings.getThreatBlockedCount().getHeaders(),
              service.settings.getThreatBlockedCount().getVerb(),
              null,
              service.settings.getThreatBlockedCount().getUsername(),
              service.settings.getThreatBlockedCount().getPassword(),
              service.settings.getThreatBlockedCount().getRequestTimeoutMS());

      // Adds threat blocks to content blocks, so counts of 3 and 4 give the callback 7.
      blocked += service.parseCount(threatBlockedResult, config);

      BlockedContentService.logger.error("contentBlockedResult: {}\nthreatBlockedResult: {}", contentBlockedResult, threatBlockedResult);

      callback.callback(blocked);
    } catch (Exception e) {
      BlockedContentService.logger.error("Error getting blocked count", e);
    }
  }
}
