/*
 * Immutable pair holding a usage report together with a manager result.
 */
package app.console;

import com.velledex.agent.messaging.model.MoboManagerResult;

public class UsageResult {
  public final AccountUsageReport stats;
  public final MoboManagerResult result;

  public UsageResult(AccountUsageReport stats, MoboManagerResult result) {
    this.stats = stats;
    this.result = result;
  }

}
