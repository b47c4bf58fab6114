/*
 * Lifecycle states of a product license, each with a numeric value, plus a rule for which states
 * still count as an active license.
 */
package com.velledex.agent.messaging.model;

public enum ProductLicenseState {
    UNKNOWN(0),
    SINGLE_REGULAR(1),
    ACTIVE(2),
    CANCELLED(3),
    RENEWAL_FAILED(4),
    RETRY_RENEWAL(5),
    BOKU_OPTIN_RECEIVED(6),
    PENDING_CANCEL(7),
    CANCELLED_PURCHASE_FAILED(8),
    CANCELLED_EXPIRED(9),
	CANCELLED_REQUESTED_EXPIRED(10);
    
    private final int value;
    
    ProductLicenseState(final int value) {
        this.value = value;
    }
    
    public int getValue() { return value; }

    /**
     * Returns true for ACTIVE, CANCELLED, RENEWAL_FAILED and RETRY_RENEWAL, and false for every
     * other state, including PENDING_CANCEL and CANCELLED_EXPIRED. Any constant not listed in the
     * first group falls through to false.
     */
    public boolean isActiveLicense() {
    	
    	boolean active = false;   	
    	
    	switch (this) {
			case ACTIVE:
			case CANCELLED:
			case RENEWAL_FAILED:
			case RETRY_RENEWAL:
				active = true;
				break;
	    	case UNKNOWN:
	    	case SINGLE_REGULAR:
	    	case BOKU_OPTIN_RECEIVED:
	    	case PENDING_CANCEL:
	    	case CANCELLED_PURCHASE_FAILED:
	    	case CANCELLED_EXPIRED:
	    	case CANCELLED_REQUESTED_EXPIRED:
	    		// Do nothing
	    	default:
				// Do nothing
    	}
    	return active;
    }
}
