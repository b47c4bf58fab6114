/*
 * Runnable that waits one second and then broadcasts a command intent with code 121 through the
 * owning service. An interrupt ends the wait early, and the broadcast still goes out.
 */
package app.di.component;

import android.content.Intent;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;

public class RetryResumeTask implements Runnable {

  public final BaseVpnCacheService owner;

  public RetryResumeTask(BaseVpnCacheService owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Wait a moment before retrying the resume
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
    }
    BaseVpnCacheService.LOGGER.warn("Retrying VPN_RESUME_FROM_PAUSE");
    owner.broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
        "command",
        121));

  }
}
