package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

/**
 * Authorize reply holding the token and its lifetime.
 */
public class CasAuthorizeResponse
    extends Response {

  /**
   * Stays 0 when the reply omits it.
   */
  public int expires_in;

  public String auth_token;


  @Override
  public String toString() {
    return getClass().getSimpleName() + ": " +
        "auth_token=" + auth_token +
        ", expires_in=" + expires_in;
  }
  
}
