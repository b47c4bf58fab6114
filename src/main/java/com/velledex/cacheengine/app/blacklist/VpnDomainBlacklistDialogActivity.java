/*
 * Delivers each dialog decision through RequestTag.send with the domain and request id, using one
 * code for blocking and another for allowing.
 */
package com.velledex.cacheengine.app.blacklist;

import app.util.FormatHelper;

import app.requestid.RequestTag;

public class VpnDomainBlacklistDialogActivity extends DomainBlacklistDialogActivity {
  @Override
  public void blockDomain() {
    FormatHelper.logWithDomain(FormatHelper.startMessage("Blocking "), domain, LOGGER);
    RequestTag.send(
        this, 201, domain, requestId);
  }
  @Override
  public void allowDomain(boolean temporary) {
    LOGGER.warn(
        FormatHelper.startMessage("Allowing ").append(this.domain).append(" temporary=")
            .append(temporary).toString());
    // The temporary flag appears only in the log; temporary and permanent allows send the same
    // request.
    RequestTag.send(this, 200, domain, requestId);
  }
}
