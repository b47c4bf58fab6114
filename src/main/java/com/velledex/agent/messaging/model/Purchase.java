/*
 * Holds one purchase or license record as a mutable bean. The constructor or the setters fill its
 * license, package, subscription, token, result and date fields, and the getters read them back.
 * The matched flag starts false and changes only through setMatched, so code that pairs this
 * purchase with another record stores the outcome there. toString renders the identifying fields
 * and both dates on one line for logging.
 */
package com.velledex.agent.messaging.model;

import common.text.builder.util.StringBuilders;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Purchase {

    private LicenseType licenseType;

    private String packageName;

    private String productSubscriptionId;

    private String licenseId;

    private String token;

    /**
     * The result code, system code and result message are carried but never printed by toString,
     * so logs built from toString do not show the outcome.
     */
    private int resultCode;

    private String systemCode;

    private String resultMessage;

    private Date purchaseDate;

    private Date expirationDate;

    /**
     * Not a constructor argument. It starts false in both constructors (by the Java default in the
     * no-argument one) and is set only through setMatched.
     */
    private boolean matched;


    /**
     * Leaves every field at its Java default: references null, resultCode 0 and matched false.
     * licenseType has to be set before toString is used, because toString calls a method on it.
     */
    public Purchase() { }

    public Purchase(final LicenseType licenseType, final String packageName,
                    final String productSubscriptionId, final String licenseId,
                    final String token, final int resultCode, final String systemCode,
                    final String resultMessage, final Date purchaseDate,
                    final Date expirationDate) {

        this.licenseType = licenseType;
        this.packageName = packageName;
        this.productSubscriptionId = productSubscriptionId;
        this.licenseId = licenseId;
        this.token = token;
        this.resultCode = resultCode;
        this.systemCode = systemCode;
        this.resultMessage = resultMessage;
        this.purchaseDate = purchaseDate;
        this.expirationDate = expirationDate;
        // Set explicitly so that a newly built purchase counts as unmatched until a caller marks
        // it.
        this.matched = false;

    }


    public Date getExpirationDate() {
        return expirationDate;
    }


    public String getLicenseId() {
        return licenseId;
    }


    public LicenseType getLicenseType() {
        return licenseType;
    }


    public String getPackageName() {
        return packageName;
    }


    public String getProductSubscriptionId() {
        return productSubscriptionId;
    }


    public Date getPurchaseDate() {
        return purchaseDate;
    }


    public int getResultCode() {
        return resultCode;
    }


    public String getResultMessage() {
        return resultMessage;
    }


    public String getSystemCode() {
        return systemCode;
    }


    public String getToken() {
        return token;
    }


    public boolean isMatched() {
        return matched;
    }


    public void setExpirationDate(final Date expirationDate) {
        this.expirationDate = expirationDate;
    }


    public void setLicenseId(final String licenseId) {
        this.licenseId = licenseId;
    }


    public void setLicenseType(final LicenseType licenseType) {
        this.licenseType = licenseType;
    }


    public void setMatched(final boolean matched) {
        this.matched = matched;
    }


    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }


    public void setProductSubscriptionId(final String productSubscriptionId) {
        this.productSubscriptionId = productSubscriptionId;
    }


    public void setPurchaseDate(final Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }


    public void setResultCode(final int resultCode) {
        this.resultCode = resultCode;
    }


    public void setResultMessage(final String resultMessage) {
        this.resultMessage = resultMessage;
    }


    public void setSystemCode(final String systemCode) {
        this.systemCode = systemCode;
    }


    public void setToken(final String token) {
        this.token = token;
    }


    @Override
    public String toString() {
        // A new formatter is created on each call; SimpleDateFormat keeps internal state, so a
        // shared instance would not be usable from several threads at once.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");

        // licenseType is dereferenced directly and must be non-null here. The two dates are the
        // only fields given a null check, and a null date prints as empty text.
        return StringBuilders.create("License Type: ").append(this.licenseType.toString())
                .append(" packageName: ").append(this.packageName).append(" productSubscriptionId: ")
                .append(this.productSubscriptionId).append(" licenseId: ")
                .append(this.licenseId)
                .append(" token: ").append(this.token).append(" purchaseDate: ")
                .append(this.purchaseDate == null ? "" : df.format(this.purchaseDate))
                .append(" expirationDate: ")
                .append(this.expirationDate == null ? "" : df.format(this.expirationDate))
                .toString();
    }
}
