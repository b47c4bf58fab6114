/*
 * Lists the license groupings, each with a numeric code, and names the subset that belongs on a
 * whitelist.
 */
package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

public enum LicenseType {
	
	UNKNOWN(0),
	SUBSCRIPTION(1),
	SINGLE_REGULAR(2),
	SERVICE_PLAN(3),
	SOC_SUBSCRIPTION(4),
	SOC_SINGLE(5);
	
	private int value;
	
	private LicenseType(int value){
		this.value = value;
	}
	
	/**
	 * Builds a new mutable list of the names SUBSCRIPTION and SINGLE_REGULAR on each call, so a
	 * caller may change it without affecting others.
	 */
	public static List<String> getWhitelist(){
		ArrayList<String> whitelist = new ArrayList<String>();
		whitelist.add(SUBSCRIPTION.name());
		whitelist.add(SINGLE_REGULAR.name());
		return whitelist;
	}
}
