/*
 * Holds a domain, its blocked flag and its own copy of the category names.
 */
package app.security.lookup;

import java.util.ArrayList;
import java.util.List;

public class LicenseSummary {
  public final String domain;
  public final boolean isBlocked;
  public final List<String> categories = new ArrayList<String>();

  public LicenseSummary(String domain, boolean isBlocked, List<String> categories) {
    this.domain = domain;
    this.isBlocked = isBlocked;
    // Because the names are copied, later changes to the caller's list do not show up here.
    this.categories.addAll(categories);
  }
}
