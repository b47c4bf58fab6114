/*
 * Holds the configuration response fields: a user-control value that starts as enabled, plus IPv4
 * and IPv6 DNS host lists and DNS test entries.
 */
package com.melvinor.akamai.protocol.etp;

import com.melvinor.akamai.protocol.CasConfigurationResponse;

public class EtpConfigurationResponse extends CasConfigurationResponse {
	public String user_control = VALUE_ENABLED;
	public String[] dns_hosts_v4;
	public String[] dns_hosts_v6;
	public String[] dns_test;

	public static final String VALUE_ENABLED = "enabled";
}
