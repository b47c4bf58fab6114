/*
 * Holds the subscription and billing settings: grace periods and timeouts in milliseconds, the
 * features usable without a subscription, hide flags, hex color overrides and optional texts for
 * the subscribe, unsubscribe, home page and restore prompts. The text getters pass the stored
 * value through LocalizedTextConfig.get, while the color, icon, flag and numeric getters return
 * fields unchanged. validate() checks that each free feature name resolves to a FeatureType, that
 * a shown home page icon has a resource name, and that each color that is set is a well-formed hex
 * string.
 */
package com.velledex.common.config;

import app.prefs.FeatureType;
import app.cache.error.WrappedException;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class BillingConfig implements MoboConfigBase {	
	private String confirmSubscriptionButtonText;
	private List<String> freeFeatures;
	private String homePageButtonLabelColorHex;
	private String homePageButtonLabelText;
	private String homePageIconResourceName;
	private String homePageResubscribeButtonLabelText;
	private String itunesRestoreFailedAlertTitle;
	private String itunesRestoreSuccessfulAlertTitle;
	private long itunesSubExpirationGracePeriodMS;
	private long loadLicenseTimeoutMS;
	private boolean hideHomePageTextIcon;
	private boolean hidePremiumDividerAfterPurchase;
	private boolean hideSubscribeTermsLinkInUI;
	private String premiumFeaturesDividerTitle;
	private long purchaseTimeoutMS;
	private String resubscribeButtonText;
	private long subExpirationGracePeriodMS;
	private String subscribeButtonColorHexOverride;
	private String subscribeButtonText;
	private String subscribeButtonTextColorHexOverride;
	private String subscribeMessageText;
	private String subscribePremiumFeaturesContent;	
	private String subscribePremiumFeaturesTitle;
	private String subscribeTitleText;
	private String unsubscribeButtonText;
	private String unsubscribeCancelButtonText;
	private String unsubscribeMessageText;
	private String unsubscribeTitleText;
	
	public BillingConfig(){
		subExpirationGracePeriodMS = 604800000L;   // 7 days	
		itunesSubExpirationGracePeriodMS = 86400000L; // 1 day	
		loadLicenseTimeoutMS = 60000; // 1 minute
		purchaseTimeoutMS = 60000; // 1 minute
		// Arrays.asList gives a fixed-size list, so add or remove on the default throws
		// UnsupportedOperationException. Each name must resolve through FeatureType.fromName or
		// validate() fails.
		freeFeatures = Arrays.asList(
				"securewifi", 
				"bonding", 
				"optimize", 
				"safeweb" );
		hidePremiumDividerAfterPurchase = true;
		premiumFeaturesDividerTitle = null;
		subscribeButtonText = null;
		confirmSubscriptionButtonText = null;
		resubscribeButtonText = null;
		subscribeTitleText = null;
		subscribeMessageText = null;
		subscribePremiumFeaturesTitle = null;
		subscribePremiumFeaturesContent = null;	
		subscribeButtonColorHexOverride = null; // format: "#AD2B30"
		subscribeButtonTextColorHexOverride = null; // format: "#FFFFFF"
		hideSubscribeTermsLinkInUI = false; // default show it
		homePageButtonLabelText = null;
		homePageResubscribeButtonLabelText = null;
		homePageButtonLabelColorHex = null;
		// Defaults to true, which keeps validate() from requiring homePageIconResourceName;
		// setting it to false without also setting a resource name makes validate() throw.
		hideHomePageTextIcon = true;
		homePageIconResourceName = null;
		unsubscribeTitleText = null;
		unsubscribeMessageText = null;
		unsubscribeButtonText = null;
		unsubscribeCancelButtonText = null;
		itunesRestoreSuccessfulAlertTitle = null;
		itunesRestoreFailedAlertTitle = null;
	}
	
	/**
	 * Like every text getter here, this returns LocalizedTextConfig.get of the stored value rather
	 * than the value itself, so what a caller receives, including when the field is null, depends
	 * on that lookup.
	 */
	public String getConfirmSubscriptionButtonText(){
		return LocalizedTextConfig.get(confirmSubscriptionButtonText);
	}
	
	public List<String> getFreeFeatures() {
		return freeFeatures;
	}
	
	public String getHomePageButtonLabelColorHex(){
		return homePageButtonLabelColorHex;
	}	
	
	public String getHomePageButtonLabelText(){
		return LocalizedTextConfig.get(homePageButtonLabelText);
	}
	
	/**
	 * Returned raw, not localized; validate() requires it to be non-empty only while
	 * hideHomePageTextIcon is false.
	 */
	public String getHomePageIconResourceName(){
		return homePageIconResourceName;
	}
	
	public String getHomePageResubscribeButtonLabelText(){
		return LocalizedTextConfig.get(homePageResubscribeButtonLabelText);
	}

	public String getItunesRestoreFailedAlertTitle(){
		return LocalizedTextConfig.get(itunesRestoreFailedAlertTitle);
	}	
	
	public String getItunesRestoreSuccessfulAlertTitle(){
		return LocalizedTextConfig.get(itunesRestoreSuccessfulAlertTitle);
	}	
	
	/**
	 * validate() sets no bounds on this or the other millisecond values for grace periods and
	 * timeouts.
	 */
	public long getItunesSubExpirationGracePeriodMS(){
		return itunesSubExpirationGracePeriodMS;
	}
	
	public long getLoadLicenseTimeoutMS() {
		return loadLicenseTimeoutMS;
	}	
	
	public String getPremiumFeaturesDividerTitle(){
		return LocalizedTextConfig.get(premiumFeaturesDividerTitle);
	}
	
	public long getPurchaseTimeoutMS() {
		return purchaseTimeoutMS;
	}	

	public String getResubscribeButtonText(){
		return LocalizedTextConfig.get(resubscribeButtonText);
	}	
	
	public long getSubExpirationGracePeriodMS(){
		return subExpirationGracePeriodMS;
	}	
	
	/**
	 * Returned exactly as stored, without localization or a format check; the value is tested
	 * against the hex pattern only when validate() runs.
	 */
	public String getSubscribeButtonColorHexOverride() {
		return subscribeButtonColorHexOverride;
	}
	
	public String getSubscribeButtonText(){
		return LocalizedTextConfig.get(subscribeButtonText);
	}	
	
	public String getSubscribeButtonTextColorHexOverride() {
		return subscribeButtonTextColorHexOverride;
	}	
	
	public String getSubscribeMessageText(){
		return LocalizedTextConfig.get(subscribeMessageText);
	}	
	
	public String getSubscribePremiumFeaturesContent(){
		return LocalizedTextConfig.get(subscribePremiumFeaturesContent);
	}	
	
	public String getSubscribePremiumFeaturesTitle(){
		return LocalizedTextConfig.get(subscribePremiumFeaturesTitle);
	}	
	
	public String getSubscribeTitleText(){
		return LocalizedTextConfig.get(subscribeTitleText);
	}	
	
	public String getUnsubscribeButtonText(){
		return LocalizedTextConfig.get(unsubscribeButtonText);
	}	
	
	public String getUnsubscribeCancelButtonText(){
		return LocalizedTextConfig.get(unsubscribeCancelButtonText);
	}	
	
	public String getUnsubscribeMessageText(){
		return LocalizedTextConfig.get(unsubscribeMessageText);
	}	
	
	public String getUnsubscribeTitleText(){
		return LocalizedTextConfig.get(unsubscribeTitleText);
	}	
	
	
	public boolean isHideHomePageTextIcon(){
		return hideHomePageTextIcon;
	}		
	
	public boolean isHidePremiumDividerAfterPurchase(){
		return hidePremiumDividerAfterPurchase;
	}	
	
	public boolean isHideSubscribeTermsLinkInUI(){
		return hideSubscribeTermsLinkInUI;
	}	
	
	public void setConfirmSubscriptionButtonText( String text ){
		this.confirmSubscriptionButtonText = text;
	}	
	
	/**
	 * A null list passes validate(), which checks names only when a list is present.
	 */
	public void setFreeFeatures(List<String> freeFeatures) {
		this.freeFeatures = freeFeatures;
	}
	
	public void setHideHomePageTextIcon( boolean b ){
		this.hideHomePageTextIcon = b;
	}	
	
	public void setHidePremiumDividerAfterPurchase( boolean x ){
		this.hidePremiumDividerAfterPurchase = x;
	}
	
	public void setHideSubscribeTermsLinkInUI( boolean b ){
		this.hideSubscribeTermsLinkInUI = b;
	}	
	
	public void setHomePageButtonLabelColorHex( String value ){
		this.homePageButtonLabelColorHex = value;
	}
	
	public void setHomePageButtonLabelText( String text ){
		this.homePageButtonLabelText = text;
	}	
	
	public void setHomePageIconResourceName( String text ){
		this.homePageIconResourceName = text;
	}		
	
	public void setHomePageResubscribeButtonLabelText( String text ){
		this.homePageResubscribeButtonLabelText = text;
	}
	
	public void setItunesRestoreFailedAlertTitle( String text ) {
		this.itunesRestoreFailedAlertTitle = text;
	}	
	
	public void setItunesRestoreSuccessfulAlertTitle( String text ){
		this.itunesRestoreSuccessfulAlertTitle = text;
	}	
	
	public void setItunesSubExpirationGracePeriodMS( long x ){
		this.itunesSubExpirationGracePeriodMS = x;
	}
	
	public void setLoadLicenseTimeoutMS( long x ){
		this.loadLicenseTimeoutMS = x;
	}	
	
	public void setPremiumFeaturesDividerTitle( String text ){
		this.premiumFeaturesDividerTitle = text;
	}	
	
	public void setPurchaseTimeoutMS( long x ){
		this.purchaseTimeoutMS = x;
	}	

	public void setResubscribeButtonText( String text ){
		this.resubscribeButtonText = text;
	}
	
	public void setSubExpirationGracePeriodMS( long x ){
		this.subExpirationGracePeriodMS = x;
	}	
	
	public void setSubscribeButtonColorHexOverride( String value ){
		this.subscribeButtonColorHexOverride = value;
	}
	
	public void setSubscribeButtonText( String text ){
		this.subscribeButtonText = text;
	}		
	
	public void setSubscribeButtonTextColorHexOverride( String value ){
		this.subscribeButtonTextColorHexOverride = value;
	}	
	
	public void setSubscribeMessageText( String text ){
		this.subscribeMessageText = text;
	}	
	
	public void setSubscribePremiumFeaturesContent( String text ){
		this.subscribePremiumFeaturesContent = text;
	}		
	
	public void setSubscribePremiumFeaturesTitle( String text ){
		this.subscribePremiumFeaturesTitle = text;
	}	
	
	public void setSubscribeTitleText( String text ){
		this.subscribeTitleText = text;
	}	
	
	public void setUnsubscribeButtonText( String text ){
		this.unsubscribeButtonText = text;
	}	
	
	public void setUnsubscribeCancelButtonText( String text ){
		this.unsubscribeCancelButtonText = text;
	}	
	
	public void setUnsubscribeMessageText( String text ){
		this.unsubscribeMessageText = text;
	}	
	
	public void setUnsubscribeTitleText( String text ){
		this.unsubscribeTitleText = text;
	}
	
	@Override
	public void validate() throws IllegalArgumentException {
		
		
		if( freeFeatures != null ){
			for( String name : freeFeatures ){
				// A WrappedException from FeatureType.fromName becomes an IllegalArgumentException
				// with the feature name appended, so the first unknown name stops validation.
				try {
					FeatureType.fromName( name );
				} catch (WrappedException x ){
					throw new IllegalArgumentException( "Declared free feature not a UIFeature" + name );
				}
			}
		}
		
		// Checked only when the icon is shown: hideHomePageTextIcon false together with an empty
		// homePageIconResourceName fails.
		if( !hideHomePageTextIcon && StringUtils.isEmpty(homePageIconResourceName) )
			throw new IllegalArgumentException( "Showing icon but the homePageIconResourceName is empty" );
		
		// Accepts "#" followed by exactly three or six hex digits in either case: "#AD2B30" and
		// "#fff" match, while "AD2B30" (no "#") and "#ABCD" (four digits) fail.
		Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
		// Only colors that StringUtils.isEmpty does not report as empty are collected, so unset
		// colors skip the format check.
		ArrayList<String> hexColorList = new ArrayList<String>();

		if (!StringUtils.isEmpty(this.homePageButtonLabelColorHex)) {
			hexColorList.add(this.homePageButtonLabelColorHex);
		}
		
		if (!StringUtils.isEmpty(this.subscribeButtonTextColorHexOverride)) {
			hexColorList.add(this.subscribeButtonTextColorHexOverride);
		}
		
		if (!StringUtils.isEmpty(this.subscribeButtonColorHexOverride)) {
			hexColorList.add(this.subscribeButtonColorHexOverride);
		}
		
		// The first color that fails the pattern throws, and the message includes the offending
		// value so the bad setting can be found.
		for( String item : hexColorList )
		{
			if ( !pattern.matcher(item).matches() ) {
				String errorMessage = BillingConfig.class.getSimpleName() + " - item=" + item + " is not valid color hex string";
				throw new IllegalArgumentException( errorMessage );
			}			
		}
	}
}
