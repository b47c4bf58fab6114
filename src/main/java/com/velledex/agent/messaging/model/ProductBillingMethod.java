/*
 * Lists the product billing channels, each with a numeric code, a flag for whether it carries a
 * subscriber ID, and a selection order for ranking.
 */
package com.velledex.agent.messaging.model;

public enum ProductBillingMethod {
	
	/**
	 * Ranked by ascending selectionOrder, SPRINT_PREMIUM_SERVICE (100) comes before
	 * GOOGLE_PLAY_STORE (200), and UNKNOWN (1000) and DEPRECATED (1100) come last.
	 */
	UNKNOWN(0, false, 1000),
	SPRINT_PREMIUM_SERVICE(1, true, 100),
	SPRINT_BOKU_SERVICE(2, false, 900),
	GOOGLE_PLAY_STORE(3, false, 200),
	ITUNES(4, false, 300),
	SPRINT_PREMIUM_SERVICE_IOS(5, true, 250),
	DEPRECATED(6, false, 1100);
	
	private final int value;
	private final boolean hasSubscriberId;
	private final int selectionOrder;
	
	private ProductBillingMethod(int value,boolean hasSubscriberId, int selectionOrder) {
		this.value = value;
		this.hasSubscriberId = hasSubscriberId;
		this.selectionOrder = selectionOrder;
	}

	public int getSelectionOrder() {
		return selectionOrder;
	}
	
	public boolean hasSubscriberId() {
		return hasSubscriberId;
	}
}
