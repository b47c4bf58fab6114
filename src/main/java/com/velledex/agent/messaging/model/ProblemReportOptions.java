/*
 * Holds an admin's notes and the requesting user for a problem report, exposed both as public
 * fields and through accessors.
 */
package com.velledex.agent.messaging.model;

public class ProblemReportOptions {
	public String adminNotes;
	public String requestingUser;

	public String getAdminNotes() {
		return adminNotes;
	}
	public String getRequestingUser() {
		return requestingUser;
	}
	public void setAdminNotes(String adminNotes) {
		this.adminNotes = adminNotes;
	}
	public void setRequestingUser(String requestingUser) {
		this.requestingUser = requestingUser;
	}	
}
