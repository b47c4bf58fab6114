/*
 * Stores where reports go and turns that into two switches.
 */
package com.velledex.common.config;

import app.prefs.TextUtils2;

public class ReportConfig implements MoboConfigBase {
	private String reportReceiver;

	/**
	 * @return the reportReceiver
	 */
	public String getReportReceiver() {
		return reportReceiver;
	}

	/**
	 * Event reporting and stats reporting switch on together whenever reportReceiver is non-empty;
	 * neither can be enabled alone.
	 */
	public boolean isReportEvents() {
		return TextUtils2.isNotEmptyString(reportReceiver);
	}

	public boolean isReportStats() {
		return TextUtils2.isNotEmptyString(reportReceiver);
	}

	/**
	 * @param reportReceiver
	 *            the reportReceiver to set
	 */
	public void setReportReceiver(String reportReceiver) {
		this.reportReceiver = reportReceiver;
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
