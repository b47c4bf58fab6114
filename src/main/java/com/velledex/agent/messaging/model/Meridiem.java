/*
 * AM/PM choices shown through FriendlyEnum, each with a description text; neither constant is
 * hidden, because hidden is fixed at false.
 */
package com.velledex.agent.messaging.model;

public enum Meridiem implements FriendlyEnum<Meridiem> {
	AM("AM"),
	PM("PM");
	
	private final boolean hidden = false;
	private final String description;

	private Meridiem(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}

	public boolean isHidden() {
		return hidden;
	}
}
