/*
 * Holds a realm, password, generation count and password expiry as a Serializable bean, and its
 * toString gives a one-line summary.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AgentAuthForClient implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dcpRealm;
	private String dcpPassword;
	private Integer generationCount;
	private Date passwordExpiration;

	public String getDcpPassword() {
		return dcpPassword;
	}

	public String getDcpRealm() {
		return dcpRealm;
	}

	public Integer getGenerationCount() {
		return generationCount;
	}

	public Date getPasswordExpiration() {
		return passwordExpiration;
	}

	public void setDcpPassword(String dcpPassword) {
		this.dcpPassword = dcpPassword;
	}

	public void setDcpRealm(String dcpRealm) {
		this.dcpRealm = dcpRealm;
	}

	public void setGenerationCount(Integer generationCount) {
		this.generationCount = generationCount;
	}

	public void setPasswordExpiration(Date passwordExpiration) {
		this.passwordExpiration = passwordExpiration;
	}

	@Override
	public String toString() {
		// A new formatter is built on each call, so no SimpleDateFormat state is shared between
		// threads. It uses the default time zone, and hh is the 12-hour clock with no AM/PM
		// marker, so an hour of 13 prints as 01.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
		// The password is masked in this string, so whatever logs toString() does not record the
		// password.
		return new StringBuilder().append("DCP Realm: ").append(dcpRealm)
				.append(" password: ").append(dcpPassword == null ? "null" : "****")
				.append(" passwordExpiration: ")
				.append(passwordExpiration == null ? "null" : sdf.format(passwordExpiration))
				.append(" generationCount: ").append(generationCount)
				.toString();
	}
}
