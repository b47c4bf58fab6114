package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;

import app.cas.config.CasEndpoints;

/**
 * Authorize call; every routing value comes from the authorize entry of the endpoint config.
 */
@SuppressWarnings("unused")
public class CasAuthorizeRequest extends RegisteredCustomerRequest {

  public CasAuthorizeRequest(
      String deviceId, AuthenticationCredential authenticationCredential, String comscoreVisId,
      String appName, String userSessionId, String applicationId) {
    super(deviceId, authenticationCredential, comscoreVisId, appName, userSessionId,
        applicationId);
  }

  @Override
  public String getConfigHostname(CasEndpoints endpoints) {
    // Each getter reads the same endpoint entry, so changing one entry moves host, port, path,
    // method and protocol together.
    return endpoints.authorizeEndpoint.host;
  }

  @Override
  public
  String getRequestMethod(CasEndpoints endpoints) {
    return endpoints.authorizeEndpoint.method;
  }

  @Override
  public
  String getRequestPath(CasEndpoints endpoints) {
    return endpoints.authorizeEndpoint.path;
  }

  @Override
  public int getRequestPort(CasEndpoints endpoints) {
    return endpoints.authorizeEndpoint.port;
  }

  @Override
  public
  String getRequestProtocol(CasEndpoints endpoints) {
    return endpoints.authorizeEndpoint.protocol;
  }





}
