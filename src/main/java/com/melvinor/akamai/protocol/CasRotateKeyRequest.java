package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;

import app.cas.config.CasEndpoints;

/**
 * Key rotation call, routed entirely by the rotate key entry of the endpoint config.
 */
public class CasRotateKeyRequest
    extends RegisteredCustomerRequest {

  public CasRotateKeyRequest(
      String deviceId, AuthenticationCredential authenticationCredential, String comscoreVisId,
      String appName, String userSessionId, String applicationId) {
    super(deviceId, authenticationCredential, comscoreVisId, appName, userSessionId,
        applicationId);
  }

  @Override
  public String getConfigHostname(CasEndpoints endpoints) {
    // All five getters read the same entry and must stay in step.
    return endpoints.rotateKeyEndpoint.host;
  }

  @Override
  public
  String getRequestMethod(CasEndpoints endpoints) {
    return endpoints.rotateKeyEndpoint.method;
  }

  @Override
  public
  String getRequestPath(CasEndpoints endpoints) {
    return endpoints.rotateKeyEndpoint.path;
  }

  @Override
  public int getRequestPort(CasEndpoints endpoints) {
    return endpoints.rotateKeyEndpoint.port;
  }

  @Override
  public
  String getRequestProtocol(CasEndpoints endpoints) {
    return endpoints.rotateKeyEndpoint.protocol;
  }

}
