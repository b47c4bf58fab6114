/*
 * Runnable that fetches blocked categories from the configured endpoint with categoryPath
 * appended, maps the response through category nodes parsed from config, and hands the resulting
 * list to the callback.
 */
package app.security.lookup;

import app.json.JsonNode;
import app.json.JsonParser;
import app.prefs.ResultCallback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class BlockedCategoriesTask implements Runnable {

  public final BlockedContentService service;
  public final String categoryPath;
  public final JsonParser config;
  public final ResultCallback callback;

  public BlockedCategoriesTask(BlockedContentService service,
                               String categoryPath,
                               JsonParser config,
                               ResultCallback callback) {
    this.service = service;
    this.categoryPath = categoryPath;
    this.config = config;
    this.callback = callback;
  }

  @Override
  public void run() {
    // Only IOException is caught and logged, and in that case the callback is not called; other
    // exceptions propagate out of run.
    try {
      String blockedCategoriesResult = service.fetch(
              service.settings.getBlockedCategories().getUrl() + categoryPath,
              service.settings.getBlockedCategories().getHeaders(),
              service.settings.getBlockedCategories().getVerb(),
              null,
              service.settings.getBlockedCategories().getUsername(),
              service.settings.getBlockedCategories().getPassword(),
              service.settings.getBlockedCategories().getRequestTimeoutMS());

      // The id-to-category map is rebuilt from config on every run before the fetched text is
      // turned into a list.
      Map<String,JsonNode> idToCategory = service.parseNodes(config);
      List categoriesList = BlockedContentService.buildCategories(service, config, blockedCategoriesResult, idToCategory);
      callback.callback(categoriesList);
      // The raw response is logged only after the callback has returned.
      BlockedContentService.logger.error("blockedCategoriesResult: {}", blockedCategoriesResult);
    } catch (IOException e) {
      BlockedContentService.logger.error("Error getting blocked categories", e);
    }
  }
}
