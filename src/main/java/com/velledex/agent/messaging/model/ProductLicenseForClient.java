/*
 * Describes one product license for a client: pricing, display texts, purchase flags, billing
 * method, type, and expiry and cancellation times. Expiry and cancellation are epoch milliseconds
 * where 0 means unset, while create and update times are Date objects. expired compares the expiry
 * with the current clock. licenseIsValid checks the fields a license needs. toString renders
 * everything on one line for logs.
 */
package com.velledex.agent.messaging.model;

import app.util.FormatHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductLicenseForClient implements Serializable {

    private static final long serialVersionUID = 1L;

	/**
	 * The primitive flags availableForPurchase, invisibleLicense and resubscribed default to false
	 * until set.
	 */
	private boolean availableForPurchase;
	private String bokuServiceId;
	/**
	 * Epoch milliseconds; 0 means not cancelled, which toString prints as No.
	 */
	private long cancelledDate;
	private Date createDate;
	/**
	 * Display position among licenses; as a primitive it defaults to 0 when unset.
	 */
	private int displaySequence;
	private boolean invisibleLicense;
	private String licenseDuration;
	/**
	 * Epoch milliseconds, compared directly against System.currentTimeMillis in expired; toString
	 * prints 0 as No.
	 */
	private long licenseExpirationDate;
	private String licenseId;
	private int licenseLevel;
	private String licenseName;
	/**
	 * licenseIsValid requires this field; LicenseType.getWhitelist names SUBSCRIPTION and
	 * SINGLE_REGULAR as the whitelisted types.
	 */
	private LicenseType licenseType;
	private String longDescription;
	private String msisdn;
	/**
	 * Boxed, so it can be null when unset.
	 */
	private Long oid;
	private ProductBillingMethod productBillingMethod;
	private String productId;
	/**
	 * BigDecimal keeps the price exact; licenseIsValid requires it to be non-null.
	 */
	private BigDecimal productPrice;
	private String promoText01;
	private String purchaseButtonTextActive;
	private String purchaseButtonTextInactive;
	private boolean resubscribed;
	/**
	 * Primitive long, so an unset row version reads as 0.
	 */
	private long rowVersion;
	private String shortDescription;
	/**
	 * The create and update Dates are kept by reference, so a caller that mutates a Date it got
	 * back changes this license.
	 */
	private Date updateDate;

	/**
	 * True if the license has expired.
	 */
	public boolean expired(){
		// The comparison is strict, so a license whose expiration equals the current millisecond
		// is not yet expired. With licenseExpirationDate 5000 and a clock of 5001 this returns
		// true; with a clock of 5000 it returns false.
		boolean expired = false;
		if (System.currentTimeMillis() > licenseExpirationDate){
			expired = true;
		}
		return expired;
	}

	public String getBokuServiceId() {
		return bokuServiceId;
	}

	public long getCancelledDate() {
		return cancelledDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public int getDisplaySequence() {
		return displaySequence;
	}

	public String getLicenseDuration() {
		return licenseDuration;
	}

	/**
	 * Milliseconds since the epoch, or 0 if no expiration date is set.
	 *
	 * @return number of milliseconds since epoch or 0
	 */
	public long getLicenseExpirationDate(){
		return licenseExpirationDate;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public int getLicenseLevel() {
		return licenseLevel;
	}

	public String getLicenseName() {
		return licenseName;
	}
	
	/**
	 * Type = abstract grouping of licenses such as Single vs Subscription vs Service Plan. 
	 */
	public LicenseType getLicenseType() {
		return licenseType;
	}
	
	public String getLongDescription() {
		return longDescription;
	}

	/**
	 * The MSISDN (phone number) associated with the license.
	 */
	public String getMsisdn() {
		return msisdn;
	}

	public Long getOid() {
		return oid;
	}

	public ProductBillingMethod getProductBillingMethod() {
		return productBillingMethod;
	}

	public String getProductId() {
		return productId;
	}

	public BigDecimal getProductPrice() {
		return productPrice;
	}	
	
	public String getPromoText01() {
		return promoText01;
	}
	
	public String getPurchaseButtonTextActive() {
		return purchaseButtonTextActive;
	}
	
	public String getPurchaseButtonTextInactive() {
		return purchaseButtonTextInactive;
	}

	public long getRowVersion() {
		return rowVersion;
	}
	
	public String getShortDescription() {
		return shortDescription;
	}
	
	public Date getUpdateDate() {
		return updateDate;
	}
	
	public boolean isAvailableForPurchase() {
		return availableForPurchase;
	}
	
	public boolean isInvisibleLicense() {
		return invisibleLicense;
	}

	public boolean isResubscribed() {
		return resubscribed;
	}
	
	/**
	 * True only when all eight listed fields are non-null. Primitives, descriptions, button texts,
	 * msisdn and dates are not checked. A license that lacks only bokuServiceId fails the check
	 * whatever its billing method, even one other than SPRINT_BOKU_SERVICE.
	 */
	public boolean licenseIsValid() {
		return ((productId != null) &&
				(licenseId != null) &&
				(licenseType != null) &&
				(licenseDuration != null) &&
				(licenseName != null) &&
				(productPrice != null) &&
				(bokuServiceId != null) &&
				(productBillingMethod != null));
	}

	public void setAvailableForPurchase(boolean availableForPurchase) {
		this.availableForPurchase = availableForPurchase;
	}

	public void setBokuServiceId(String bokuServiceId) {
		this.bokuServiceId = bokuServiceId;
	}

	public void setCancelledDate(long cancelledDate) {
		this.cancelledDate = cancelledDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setDisplaySequence(int displaySequence) {
		this.displaySequence = displaySequence;
	}

	public void setInvisibleLicense(boolean invisibleLicense) {
	    this.invisibleLicense = invisibleLicense;
	}
	
	public void setLicenseDuration(String licenseDuration) {
		this.licenseDuration = licenseDuration;
	}

	/**
	 * Takes epoch milliseconds; pass 0 to mean no expiration, which toString shows as No.
	 */
	public void setLicenseExpirationDate(long licenseExpirationDate) {
		this.licenseExpirationDate = licenseExpirationDate;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}
	
	public void setLicenseLevel(int licenseLevel) {
		this.licenseLevel = licenseLevel;
	}
	
	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}
	
	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}
	
	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}
	
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	
	public void setOid(Long oid) {
		this.oid = oid;
	}

    public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
		this.productBillingMethod = productBillingMethod;
	}
    
	public void setProductId(String productId) {
		this.productId = productId;
	}
	
	public void setProductPrice(BigDecimal productPrice) {
		this.productPrice = productPrice;
	}

	public void setPromoText01(String promoText01) {
		this.promoText01 = promoText01;
	}
	
	public void setPurchaseButtonTextActive(String purchaseButtonTextActive) {
		this.purchaseButtonTextActive = purchaseButtonTextActive;
	}
	
	public void setPurchaseButtonTextInactive(String purchaseButtonTextInactive) {
		this.purchaseButtonTextInactive = purchaseButtonTextInactive;
	}

	/**
	 * The parameter name differs from the field, but it sets resubscribed, the value that
	 * isResubscribed returns.
	 */
	public void setResubscribed(boolean isResubscribed) {
		this.resubscribed = isResubscribed;
	}
	
	public void setRowVersion(long rowVersion) {
		this.rowVersion = rowVersion;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@Override
    public String toString() {
    	// Uses a 24-hour pattern and a new formatter per call, because SimpleDateFormat instances
    	// are not thread-safe; times are rendered in the default time zone.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    	// A zero expiry or cancellation prints as No rather than as the start of the epoch. The
    	// billing method prints its name or null. Other fields go straight through
    	// StringBuilder.append.
    	StringBuilder sb = FormatHelper.newBuilder("Product ID: ").append(productId)
    			.append(" availableForPurchase: ").append(availableForPurchase)
    			.append(" licenseId: ").append(licenseId)
    			.append(" licenseType: ").append(licenseType)
    			.append(" licenseDuration: ").append(licenseDuration)
				.append(" licenseName: ").append(licenseName)
				.append(" Price: ").append(productPrice)
				.append(" Level: ").append(licenseLevel)
				.append(" displaySequence: ").append(displaySequence)
				.append(" licenseExpirationDate: ")
					.append(licenseExpirationDate==0?"No":dateFormat.format(new Date(licenseExpirationDate)))
				.append(" Cancelled: ")
					.append(cancelledDate==0?"No":dateFormat.format(new Date(cancelledDate)))
				.append(" createDate: ").append(dateFormat.format(createDate))
				.append(" updateDate: ").append(dateFormat.format(updateDate))
				.append(" msisdn: ").append(msisdn)
				.append(" Service Id: ").append(bokuServiceId)
				.append(" shortDescription: ").append(shortDescription)
				.append(" longDescription: ").append(longDescription)
				.append(" purchaseButtonTextInactive: ").append(purchaseButtonTextInactive)
				.append(" purchaseButtonTextActive: ").append(purchaseButtonTextActive)
				.append(" promoText01: ").append(promoText01)
				.append(" productBillingMethod: ").append(productBillingMethod==null?"null":productBillingMethod.name())
				.append(", isResubscribed: ").append(resubscribed)
				.append(", rowVersion: ").append(rowVersion);
    	return sb.toString();
    }
}
