/*
 * Lists the event kinds a purchase or license can go through. Each constant carries a fixed
 * integer code and a human-readable description. The codes run from 0 to 27 in declaration order,
 * one per constant, so getValue gives a number for storage or messages and getDescription gives
 * text for display. No lookup from a code back to its constant is defined here.
 */
package com.velledex.agent.messaging.model;

public enum PurchaseType {

    /**
     * Descriptions are not unique; PURCHASE and RENEWED share the same text, so only the integer
     * code or the constant itself identifies a kind. Codes 0 to 27 are each used once, so a new
     * constant needs a code not yet taken.
     */
    UNKNOWN(0, "Undefined state"), PURCHASE(1, "Successful purchase (adds to NEW_PURCHASES)"), CANCELLATION(2, "Successful cancellation (adds to CANCELLED)"), DELETED(3, "Deleted as part of testing"), RENEWED(
            4, "Successful purchase (adds to NEW_PURCHASES)"), SPRINT_DAILY_FILE(5, "Received in Daily Renewal File - already recorded by client"), RENEWAL_FAILED(6, "Hard failure to Renew (adds to FAILED_ABNORMAL)"), RETRY_RENEWAL(
            7, "Soft failure to Renew (adds to FAILED_NORMAL)"), CANCEL_REQUEST_SENT(8, "NOT USED"), PURCHASE_FAILED(9, "Purchase failed and the license must be cancelled at Boku"), OPTIN_SUCCEEDED(
            10, "Successful optin for a subscription"), OPTIN_FAILED(11, "Optin failed  (adds to FAILED_NORMAL)"), STATE_CHANGED_CANCEL_EXPIRED(12, "License expired and had been cancelled"), CANCEL_FAILED_BOKU_CHARGE_SUCCESS(
            13, "Cancel sent to Boku was successful"), CANCEL_FAILED_BOKU_CHARGE_FAILED(14, "Cancel sent to Boku failed (adds to FAILED_ABNORMAL)"), SPRINT_PURCHASE_FAILURE(
            15, "Purchase failure reported by the Sprint client"), EXPIRATION_DATE_CHANGED(16, "Expiration date was changed by the developer message"), FAILURE_NORMAL(
            17, "(adds to FAILED_NORMAL)"), FAILURE_ABNORMAL(18, "(adds to FAILED_ABNORMAL)"), MATCHED_EXISTING_LICENSE(
            19, "Matched Existing Active License"), REMOVED_FROM_TABLE(20, "Billing Processor removed the license"), RESTORED_LICENSE(
            21, "license is restored based upon entries in the AgentNotFound table"), DISASSOCIATED_FROM_AGENT(22,
            "License was disassociated from the Agent"), ASSOCIATED_WITH_AGENT(23, "License was associated with this Agent "), STATE_CHANGED_EXPIRED(
            24, "License has expired, but was not cancelled"), NO_LICENSE_OR_AGENT_FOUND_PURCHASE(
            25, "Billing Processor could not match a license or an agent for a purchase"), NO_LICENSE_OR_AGENT_FOUND_RENEWAL(
            26, "Billing Processor could not match a license or an agent for a renewal"), NO_LICENSE_OR_AGENT_FOUND_UNSUBSCRIBE(
            27, "Billing Processor could not match a license or an agent for an unsubscribe");

    /**
     * Free text for display, set once by the constructor.
     */
    private String description;

    /**
     * The numeric code for this constant, set once by the constructor and returned by getValue.
     */
    private int value;

    /**
     * Constructor for a particular PurchaseType
     *
     * @param value - integer value for a PurchaseType
     */
    PurchaseType(final int value, final String description) {
        // The code is stored unchanged, and nothing checks that codes differ; uniqueness rests
        // only on the declarations above.
        this.value = value;
        this.description = description;
    }


    public String getDescription() {
        return description;
    }


    /**
     * Returns an integer value for a PurchaseType
     *
     * @return integer value for a PurchaseType
     */
    public int getValue() {
        return this.value;
    }

}
