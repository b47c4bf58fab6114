package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

import java.util.Arrays;

/**
 * Configuration reply; field names match the reply keys, so renaming a field stops it being
 * filled.
 */
@SuppressWarnings("unused")
public class CasConfigurationResponse extends Response {

  public String dns_uri;

  /**
   * Numeric settings left out of the reply stay 0 and boolean ones stay false.
   */
  public int detection_retry_interval;
  public int event_rate_limit;
  public int fuzz_factor;
  public int report_interval;
  public int token_refresh_offset;
  /**
   * Array fields stay null when absent; Arrays.toString prints "null" for them rather than
   * throwing.
   */
  public int[] http_ports;
  public int[] https_ports;
  public int config_poll_interval;

  public String dns_hostname;
  public String proxy_hostname;
  public String[] local_domains;
  public String[] dns_hosts;
  public String[] proxy_hosts;
  public String[] dns_test_answers;
  public String[] root_cas;
  public String[] sha2_pkp;
  public String[] blocked_hosts;

  public String dns_test_name;
  public String test_url;

  public boolean debug_log;
  public boolean use_sse_channel;

  public String version;

  /**
   * Prints every field, including root_cas and sha2_pkp, so anything logging this object logs the
   * full configuration.
   */
  @Override
  public String toString() {
    return getClass().getSimpleName() + ", " +
        "config_poll_interval=" + config_poll_interval +
        ", debug_log=" + debug_log +
        ", detection_retry_interval=" + detection_retry_interval +
        ", dns_hostname=" + dns_hostname +
        ", dns_hosts=" + Arrays.toString(dns_hosts) +
        ", dns_uri=" + dns_uri +
        ", fuzz_factor=" + fuzz_factor +
        ", http_ports=" + Arrays.toString(http_ports) +
        ", https_ports=" + Arrays.toString(https_ports) +
        ", proxy_hostname=" + proxy_hostname +
        ", proxy_hosts=" + Arrays.toString(proxy_hosts) +
        ", report_interval=" + report_interval +
        ", event_rate_limit=" + event_rate_limit +
        ", root_cas=" + Arrays.toString(root_cas) +
        ", sha2_pkp=" + Arrays.toString(sha2_pkp) +
        ", dns_test_name=" + dns_test_name +
        ", dns_test_answers=" + Arrays.toString(dns_test_answers) +
        ", test_url=" + test_url +
        ", token_refresh_offset=" + token_refresh_offset +
        ", use_sse_channel=" + use_sse_channel +
        ", local_domains=" + Arrays.toString(local_domains) +
        ", blocked_hosts=" + Arrays.toString(blocked_hosts) +
        ", version=" + version;
  }
}
