package app.main.client.billing.mmc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase as the management console is told of it: the purchase JSON and its signature, with
 * the token, product and time read from the JSON.
 */
public class PurchaseInfo {
    public final String itemType;
    /** The purchase JSON as the store sent it. */
    public final String purchaseData;
    public final String signature;
    public final String purchaseToken;
    public final String itemId;
    public final long purchaseTime;

    public PurchaseInfo(String itemType, String purchaseData, String signature) throws JSONException {
        this.itemType = itemType;
        this.purchaseData = purchaseData;
        this.signature = signature;
        // Invalid purchase JSON throws JSONException here, so no PurchaseInfo is built.
        JSONObject json = new JSONObject(purchaseData);
        // "token" wins over "purchaseToken"; with neither key the token is the empty string, not
        // null.
        this.purchaseToken = json.optString("token", json.optString("purchaseToken"));
        this.itemId = json.optString("productId");
        // A missing or non-numeric purchaseTime reads as 0.
        this.purchaseTime = json.optLong("purchaseTime");
    }
}
