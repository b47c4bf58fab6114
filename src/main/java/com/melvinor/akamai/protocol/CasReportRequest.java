package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;

import app.cas.config.CasEndpoints;
import app.cache.error.WrappedException;

/**
 * Report call carrying up to four optional sections: crashes, alerts, states and stats.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CasReportRequest extends RegisteredCustomerRequest {

  private final CrashReportData crashes;
  private final AlertReportData alerts;
  private final StateReportData states;
  private final StatReportData stats;

  public CasReportRequest(
      String deviceId, AuthenticationCredential authenticationCredential,
      String comscoreVisId, String appName, String userSessionId, String applicationId,
      CrashReportData crashes, AlertReportData alerts, StateReportData states,
      StatReportData stats) throws WrappedException {
    super(deviceId, authenticationCredential, comscoreVisId, appName, userSessionId,
        applicationId);
    this.crashes = crashes;
    this.alerts = alerts;
    this.states = states;
    this.stats = stats;

    // At least one section must be present; a report with all four null is rejected with
    // WrappedException after the fields are set, so no instance escapes.
    if (crashes == null && alerts == null && states == null && stats == null) {
      throw new WrappedException();
    }
  }

  public AlertReportData getAlerts() {
    return alerts;
  }

  @Override
  public String getConfigHostname(CasEndpoints endpoints) {
    // Routing values all come from the report entry of the endpoint config.
    return endpoints.reportEndpoint.host;
  }

  public CrashReportData getCrashes() {
    return crashes;
  }

  @Override
  public
  String getRequestMethod(CasEndpoints endpoints) {
    return endpoints.reportEndpoint.method;
  }

  @Override
  public
  String getRequestPath(CasEndpoints endpoints) {
    return endpoints.reportEndpoint.path;
  }

  @Override
  public int getRequestPort(CasEndpoints endpoints) {
    return endpoints.reportEndpoint.port;
  }

  @Override
  public
  String getRequestProtocol(CasEndpoints endpoints) {
    return endpoints.reportEndpoint.protocol;
  }



  public StateReportData getStates() {
    return states;
  }

  public StatReportData getStats() {
    return stats;
  }

  // Timestamped alert message.
  public static class AlertReportData {
    public final long ts;
    public final String error;

    public AlertReportData(long ts, String error) {
      this.ts = ts;
      this.error = error;
    }

    @Override
    public String toString() {
        return new StringBuilder("AlertReportData{ts=")
            .append(ts)
        .append(", error=")
        .append(error)
        .append('}')
            .toString();
    }
  }

  // Timestamped crash reason.
  public static class CrashReportData {
    public final long ts;
    public final String reason;

    public CrashReportData(long ts, String reason) {
      this.ts = ts;
      this.reason = reason;
    }

    @Override
    public String toString() {
        return new StringBuilder("CrashReportData{ts=")
            .append(ts)
            .append(", reason=")
            .append(reason)
            .append('}')
            .toString();
    }
  }

  // Timestamped state, stored as its wire name rather than the enum.
  public static class StateReportData {
    public final long ts;
    public final String state;

    public StateReportData(long ts, State state) {
      this.ts = ts;
      // A null state throws NullPointerException here.
      this.state = state.getName();
    }

    @Override
    public String toString() {
        return new StringBuilder("StateReportData{ts=")
            .append(ts)
            .append(", state=")
            .append(state)
            .append('}')
            .toString();
    }

    /**
     * Each constant carries the lowercase hyphenated name that is sent, for example OFF_NET
     * becomes "off-net"; changing a name changes what is reported.
     */
    public enum State {
      ON_NET("on-net"),
      OFF_NET("off-net"),
      ENABLED("enabled"),
      DISABLED("disabled"),
      STOPPED("stopped"),
      RESUMED("resumed"),
      UNINSTALLED("uninstalled");

      private final String name;

        State(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
  }

  // Stat sample covering a span starting at ts and lasting dur.
  public static class StatReportData {
    public final long ts;
    public final long dur;
    public final Data data;

    public StatReportData(long ts, long dur, Data data) {
      this.ts = ts;
      this.dur = dur;
      this.data = data;
    }

    @Override
    public String toString() {
        return new StringBuilder("StatReportData{ts=")
            .append(ts)
            .append(", dur=")
            .append(dur)
            .append(", data=")
            .append(data)
            .append('}')
            .toString();
    }

    /**
     * Field names use the underscore form of the report keys, while constructor parameters use
     * camel case; requests maps to reqs.
     */
    public static class Data {
      public final long offnet_time;
      public final long avg_dns;
      public final long reqs;
      public final long blocks;

      public Data(long offnetTime, long avgDns, long requests, long blocks) {
        this.offnet_time = offnetTime;
        this.avg_dns = avgDns;
        this.reqs = requests;
        this.blocks = blocks;
      }

      @Override
      public String toString() {
          return new StringBuilder("Data{offnet_time=")
              .append(offnet_time)
              .append(", avg_dns=")
              .append(avg_dns)
              .append(", reqs=")
              .append(reqs)
              .append(", blocks=")
              .append(blocks)
              .append('}')
              .toString();
      }
    }
  }


}
