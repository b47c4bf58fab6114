/*
 * Runnable that fetches the protection level and then the subscriber safety data, combines both
 * responses with config into a LicenseSummary, and passes that summary to the callback.
 */
package app.security.lookup;

import app.json.JsonParser;
import app.prefs.ResultCallback;

public class ProtectionLevelTask implements Runnable {

  public final BlockedContentService service;
  public final JsonParser config;
  public final ResultCallback callback;

  public ProtectionLevelTask(BlockedContentService service,
                             JsonParser config,
                             ResultCallback callback) {
    this.service = service;
    this.config = config;
    this.callback = callback;
  }

  @Override
  public void run() {
    // An exception in either request or in building the summary is logged and skips the callback,
    // so no summary built from only one response is ever sent.
    try {
      String protectionLevelResult = service.fetch(
              service.settings.getProtectionLevel().getUrl(),
              service.settings.getProtectionLevel().getHeaders(),
              service.settings.getProtectionLevel().getVerb(),
              null,
              service.settings.getProtectionLevel().getUsername(),
              service.settings.getProtectionLevel().getPassword(),
              service.settings.getProtectionLevel().getRequestTimeoutMS());

      String subscriberSafetyResult = service.fetch(
              service.settings.getSubscriberSafety().getUrl(),
              service.settings.getSubscriberSafety().getHeaders(),
              service.settings.getSubscriberSafety().getVerb(),
              null,
              service.settings.getSubscriberSafety().getUsername(),
              service.settings.getSubscriberSafety().getPassword(),
              service.settings.getSubscriberSafety().getRequestTimeoutMS());

      LicenseSummary summary = BlockedContentService.buildSummary(service, protectionLevelResult, subscriberSafetyResult, config);
      callback.callback(summary);
      // Only the protection level response is logged, after the callback returns.
      BlockedContentService.logger.error("protectionLevelResult: {}", protectionLevelResult);
    } catch (Exception e) {
      BlockedContentService.logger.error("Error getting protection level", e);
    }
  }
}
