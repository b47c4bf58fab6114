package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;

import app.cas.config.CasEndpoints;

/**
 * Configuration call, routed entirely by the configure entry of the endpoint config.
 */
public class CasConfigurationRequest
    extends RegisteredCustomerRequest {

  public CasConfigurationRequest(
      String deviceId, AuthenticationCredential authenticationCredential, String comscoreVisId,
      String appName, String userSessionId, String applicationId) {
    super(deviceId, authenticationCredential, comscoreVisId, appName, userSessionId, applicationId);
  }

  @Override
  public String getConfigHostname(CasEndpoints endpoints) {
    // All five getters must read the same entry or the request mixes endpoints.
    return endpoints.configureEndpoint.host;
  }

  @Override
  public
  String getRequestMethod(CasEndpoints endpoints) {
    return endpoints.configureEndpoint.method;
  }

  @Override
  public
  String getRequestPath(CasEndpoints endpoints) {
    return endpoints.configureEndpoint.path;
  }

  @Override
  public int getRequestPort(CasEndpoints endpoints) {
    return endpoints.configureEndpoint.port;
  }

  @Override
  public
  String getRequestProtocol(CasEndpoints endpoints) {
    return endpoints.configureEndpoint.protocol;
  }

}
