package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Request;

import app.cas.config.CasEndpoints;

/**
 * Registration call; unlike the other calls it is built from a config filename rather than a
 * device id and credential.
 */
@SuppressWarnings("unused")
public class CasRegisterRequest extends Request {

  /**
   * Values are fixed at construction and read back through getters; nulls are stored as given.
   */
  private final String subscriberId;
  private final String softwareVersion;
  private final String entitlementCode;
  private final String deviceName;
  private final String macAddress;
  private final String fname;
  private final String lname;
  private final String deviceModel;
  private final String osVersion;
  private final String clientType;

  public CasRegisterRequest(
      String configFilename,
      String subscriberId,
      String softwareVersion,
      String entitlementCode,
      String deviceName,
      String macAddress,
      String fname,
      String lname,
      String deviceModel,
      String osVersion,
      String clientType) {
    // The config filename goes only to the parent; this class keeps just the registration fields.
    super(configFilename);

    this.subscriberId = subscriberId;
    this.softwareVersion = softwareVersion;
    this.entitlementCode = entitlementCode;
    this.deviceName = deviceName;
    this.macAddress = macAddress;
    this.fname = fname;
    this.lname = lname;
    this.deviceModel = deviceModel;
    this.osVersion = osVersion;
    this.clientType = clientType;
  }

  public String getClientType() {
    return clientType;
  }

  @Override
  public String getConfigHostname(CasEndpoints endpoints) {
    // Host, port, path, method and protocol all come from the register entry of the endpoint
    // config.
    return endpoints.registerEndpoint.host;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getEntitlementCode() {
    return entitlementCode;
  }

  public String getFname() {
    return fname;
  }

  public String getLname() {
    return lname;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public String getOsVersion() {
    return osVersion;
  }

  @Override
  public
  String getRequestMethod(CasEndpoints endpoints) {
    return endpoints.registerEndpoint.method;
  }

    @Override
    public
    String getRequestPath(CasEndpoints endpoints) {
        return endpoints.registerEndpoint.path;
    }

  @Override
  public int getRequestPort(CasEndpoints endpoints) {
    return endpoints.registerEndpoint.port;
  }

    @Override
    public String getRequestProtocol(CasEndpoints endpoints) {
        return endpoints.registerEndpoint.protocol;
    }

  public String getSoftwareVersion() {
    return softwareVersion;
  }

  public String getSubscriberId() {
    return subscriberId;
  }

}
