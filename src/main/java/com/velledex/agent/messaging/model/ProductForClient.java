/*
 * Describes a product sent to a client: its identity, texts, category, billing method, partner and
 * timestamps. productIsValid checks that the four fields a product needs are present. toString
 * renders all fields on one line for logs and builds its date pattern on every call.
 */
package com.velledex.agent.messaging.model;

import app.util.FormatHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductForClient implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an unset oid stays null rather than 0.
     */
    private Long oid;
    private String productId;
    private String productName;
    private String shortDescription;
    private String longDescription;
    private String termsAndConditions;
    /**
     * productIsValid requires this field, along with productId, productName and productCategory.
     */
    private ProductBillingMethod productBillingMethod;
    private String productCategory;
    private String productDomain;
    private String productBrand;
    private String partner;
    private String partnerName;
    /**
     * Date objects are kept by reference in both directions, so a caller that mutates a Date it
     * passed in or got back changes this product.
     */
    private Date createDate;
    private Date updateDate;

	public Date getCreateDate() {
		return createDate;
	}
	public String getLongDescription() {
		return longDescription;
	}
	public Long getOid() {
		return oid;
	}
	public String getPartner() {
		return partner;
	}
	public String getPartnerName() {
		return partnerName;
	}

	public ProductBillingMethod getProductBillingMethod() {
		return productBillingMethod;
	}
	public String getProductBrand() {
		return productBrand;
	}
	public String getProductCategory() {
		return productCategory;
	}
	public String getProductDomain() {
		return productDomain;
	}
	public String getProductId() {
		return productId;
	}
	public String getProductName() {
		return productName;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public String getTermsAndConditions() {
		return termsAndConditions;
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	/**
	 * True only when productId, productName, productCategory and productBillingMethod are all
	 * non-null. Empty strings still pass, and descriptions, brand, partner and dates are not
	 * checked. For example, a product with every field set except productCategory returns false.
	 */
	public boolean productIsValid() {
		return ((productId != null) &&
				(productName != null) &&
				(productCategory != null) &&
				(productBillingMethod != null));
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}
	public void setOid(Long oid) {
		this.oid = oid;
	}
	public void setPartner(String partner) {
		this.partner = partner;
	}
	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}
	public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
		this.productBillingMethod = productBillingMethod;
	}
	public void setProductBrand(String productBrand) {
		this.productBrand = productBrand;
	}
	public void setProductCategory(String productCategory) {
		this.productCategory = productCategory;
	}
	public void setProductDomain(String productDomain) {
		this.productDomain = productDomain;
	}	
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	public void setTermsAndConditions(String termsAndConditions) {
		this.termsAndConditions = termsAndConditions;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	
	@Override
    public String toString() {
    	// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. It
    	// uses the default time zone and locale.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
    	// Null dates are printed as null instead of being formatted, since formatting null would
    	// throw; other null fields append as the text null.
    	StringBuilder sb = FormatHelper.newBuilder("Product ID: ").append(productId)
    			.append(" productName: ").append(productName)
    			.append(" shortDescription: ").append(shortDescription)
    			.append(" longDescription: ").append(longDescription)    			
    			.append(" termsAndConditions: ").append(termsAndConditions)
    			.append(" productCategory: ").append(productCategory)
    			.append(" productBillingMethod: ").append(productBillingMethod)
				.append(" productDomain: ").append(productDomain)
				.append(" productBrand: ").append(productBrand)
				.append(" partner: ").append(partner)
				.append(" partnerName: ").append(partnerName)
				.append(" createDate: ").append(createDate == null ? null : dateFormat.format(createDate))
				.append(" updateDate: ").append(updateDate == null ? null : dateFormat.format(updateDate));
    	return sb.toString();
    }
}
