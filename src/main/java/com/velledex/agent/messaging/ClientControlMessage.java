/*
 * Reads and writes client control request headers as typed values on top of the recognizedHeaders
 * map inherited from CommonControlMessage, keyed by AgentRequestHeader. Getters cast each stored
 * value to String and then convert it: they parse numbers, test TRUE flags, split comma lists and
 * parse a fixed date pattern. Setters store values, turning booleans into TRUE or FALSE, lists
 * into comma-joined text and dates into text through the instance's df formatter. A static table
 * maps each method-name constant to the class a message for that method carries, so callers can
 * pick a body type from the method name alone.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentAuthForClient;
import com.velledex.agent.messaging.model.AgentFromMmc;
import com.velledex.agent.messaging.model.BlacklistCategoryForClient;
import com.velledex.agent.messaging.model.BlacklistCategoryRefreshForClient;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.agent.messaging.model.FcmV1RequestForClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.agent.messaging.model.WifiSessionsResult;

import app.util.FormatHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientControlMessage extends CommonControlMessage {

	public static final String CONTENT_TYPE_TEXT_XML = "text/xml";

	public static final String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";

	public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

	/**
	 * Method names a client request can carry; each string is also the lookup key into
	 * messageClasses, so changing a value changes which body class a request with that name finds.
	 */
	public static final String METHOD_SEND_FCM_YAML = "sendFcmYaml";

	public static final String METHOD_VERIFY_GROUP_GUID = "verifyGroupGuid";

	public static final String METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF = "clientForwardMessageToSelf";
	public static final String METHOD_POST_NETWORK_ACCESS_POINTS = "postNetworkAccessPoints";
	public static final String METHOD_POST_WIFI_SESSIONS = "postWifiSessions";
	public static final String METHOD_POST_STATS = "postStats";
	public static final String METHOD_GET_PRODUCTS = "getProducts";
	public static final String METHOD_PURCHASE_PRODUCT = "purchaseProduct";
	public static final String METHOD_CANCEL_PRODUCT = "cancelProduct";
	public static final String METHOD_GET_ACTIVE_LICENSE = "getActiveLicense";
	public static final String METHOD_DELETE_ACTIVE_LICENSE = "deleteActiveLicense";
	public static final String METHOD_CHANGE_EXPIRATION_DATE = "changeExpDate";
	public static final String METHOD_FCM_TOKEN = "fcmToken";
	public static final String METHOD_ROLLOVER_DCP_KEY = "rolloverDcpKey";
	public static final String METHOD_DELETE_AGENTS_IN_GROUP = "deleteAgentsInGroup";
	public static final String METHOD_DELETE_ALL_ACTIVE_LICENSES = "deleteAllActiveLicenses";
	public static final String METHOD_REPORT_PURCHASES = "reportPurchases";
	public static final String METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST = "blacklistCategoryAvailableList";
	public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST = "blacklistCategorySubscribedList";
	public static final String METHOD_BLACKLIST_CATEGORY_REFRESH = "blacklistCategoryRefresh";
	public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBE = "blacklistCategorySubscribe";
	public static final String METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE = "blacklistCategoryUnsubscribe";
	public static final String METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION = "blacklistCategoryDeleteSubscription";
	/**
	 * The one method name that has no entry in messageClasses, so a lookup with it returns null.
	 */
	public static final String METHOD_FCM_TOPIC_TRANSACTION = "fcmTopicTransaction";
	public static final String METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS = "fcmTopicTransactionsToProcess";
	public static final String METHOD_REQUEST_PROBLEM_REPORT = "requestProblemReport";

	public static final String METHOD_AGENTS_FROM_MMC = "agentsFromMmc";

	/**
	 * Method name to the class of the message body for that method; any name not listed in the
	 * static block gives null on lookup.
	 */
	public final static Map<String, Class<?>> messageClasses;

	static {
		HashMap<String, Class<?>> tempMap = new HashMap<String, Class<?>>();
		// Several names share one class: the six license operations (purchase, cancel, get,
		// delete, delete all, change expiry) all map to ProductLicenseForClient.
		tempMap.put(METHOD_GET_PRODUCTS, ProductForClient.class);
		tempMap.put(METHOD_PURCHASE_PRODUCT, ProductLicenseForClient.class);
		tempMap.put(METHOD_CANCEL_PRODUCT, ProductLicenseForClient.class);
		tempMap.put(METHOD_GET_ACTIVE_LICENSE, ProductLicenseForClient.class);
		tempMap.put(METHOD_DELETE_ACTIVE_LICENSE, ProductLicenseForClient.class);
		tempMap.put(METHOD_CHANGE_EXPIRATION_DATE, ProductLicenseForClient.class);
		tempMap.put(METHOD_POST_STATS, DomainStatisticResult.class);
		tempMap.put(METHOD_FCM_TOKEN, FcmFromClient.class);
		tempMap.put(METHOD_SEND_FCM_YAML, FcmFromClient.class);
		tempMap.put(METHOD_DELETE_ALL_ACTIVE_LICENSES, ProductLicenseForClient.class);
		tempMap.put(METHOD_REPORT_PURCHASES, Purchase.class);

		tempMap.put(METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST, BlacklistCategoryForClient.class);
		tempMap.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST, BlacklistCategoryForClient.class);
		tempMap.put(METHOD_BLACKLIST_CATEGORY_REFRESH, BlacklistCategoryRefreshForClient.class);
		tempMap.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBE, BlacklistCategoryRefreshForClient.class);
		tempMap.put(METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE, BlacklistCategoryRefreshForClient.class);
		tempMap.put(METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION, BlacklistCategoryForClient.class);
		tempMap.put(METHOD_POST_WIFI_SESSIONS, WifiSessionsResult.class);
		tempMap.put(METHOD_POST_NETWORK_ACCESS_POINTS, NetworkAccessPointResult.class);
		tempMap.put(METHOD_AGENTS_FROM_MMC, AgentFromMmc.class);
		// Not every method has a model class; some carry a bare Long or String value instead.
		tempMap.put(METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS, Long.class);
		tempMap.put(METHOD_ROLLOVER_DCP_KEY, AgentAuthForClient.class);
		tempMap.put(METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF, FcmV1RequestForClient.class);
		tempMap.put(METHOD_DELETE_AGENTS_IN_GROUP, Long.class);
		tempMap.put(METHOD_VERIFY_GROUP_GUID, String.class);
		tempMap.put(METHOD_REQUEST_PROBLEM_REPORT, String.class);
		// The map is filled once during class initialisation and then wrapped read-only, so any
		// later put on messageClasses throws UnsupportedOperationException.
		messageClasses = Collections.unmodifiableMap(tempMap);
	}

	/**
	 * Per-instance formatter shared by getPurchaseDate and setPurchaseDate so both sides use the
	 * same MM/dd/yyyy HH:mm:ss text; as a default SimpleDateFormat it is lenient and uses the
	 * JVM's default time zone.
	 */
	public final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	public String getAdminNotes() {

		return (String) recognizedHeaders.get(AgentRequestHeader.ADMIN_NOTES);
	}

	/**
	 * Turns the comma-separated header back into a list, trimming each entry, in the form
	 * setBlacklistCategories writes.
	 */
	public List<String> getBlacklistCategories() {
		String categoryList = (String) recognizedHeaders.get(AgentRequestHeader.BLACKLIST_CATEGORIES);
		// A missing or empty header gives null rather than an empty list, so callers must check
		// for null.
		if (categoryList == null || categoryList.isEmpty()) {
			return null;
		}

		List<String> categories = new ArrayList<String>();

		// String.split drops trailing empty pieces but keeps inner ones: "a, b,,c," gives [a, b,
		// "", c]; a value without commas becomes one trimmed entry, so "  " yields a single empty
		// string.
		if (categoryList.contains(",")) {
			for (String category : categoryList.split(",")) {
				categories.add(category.trim());
			}
		} else {
			categories.add(categoryList.trim());
		}

		return categories;
	}

	public String getBokuKey() {
		return (String) recognizedHeaders.get(AgentRequestHeader.BOKU_KEY);
	}

	public String getFcmTokenState() {
		return (String) recognizedHeaders.get(AgentRequestHeader.FCM_TOKEN_STATE);
	}

	/**
	 * A missing header reads as 0; text that is not a base-10 long makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public Long getLicenseExpirationDate() {
		String ledString = (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_EXPIRATION_DATE);

		return ledString == null ? 0 : Long.parseLong(ledString);
	}

	public String getMsisdn() {
		return (String) recognizedHeaders.get(AgentRequestHeader.MSISDN);
	}

	/**
	 * A missing header reads as 0; non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getNumberOfAgentsToReturn() {
		String noatrString = (String) recognizedHeaders.get(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN);
		return noatrString != null ? Integer.parseInt(noatrString) : 0;
	}

	public String getPartner() {
		String partner = (String) recognizedHeaders.get(AgentRequestHeader.PARTNER);
		return partner == null ? null : partner;
	}

	public String getProductCategory() {
		String category = (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_CATEGORY);
		return category == null ? null : category;
	}

	/**
	 * Missing, empty and unparsable values all give null, because ParseException is caught rather
	 * than passed on.
	 */
	public Date getPurchaseDate() {
		String purchaseDate = (String) recognizedHeaders.get(AgentRequestHeader.PURCHASE_DATE);
		Date retVal = null;

		if (purchaseDate != null && !purchaseDate.isEmpty()) {
			try {
				// DateFormat.parse reads from the start of the text and may stop before its end,
				// so trailing characters after a valid date are ignored.
				retVal = df.parse(purchaseDate);
			} catch (ParseException pe) {
				return retVal;
			}
		}

		return retVal;
	}

	/**
	 * A missing header reads as 0; non-numeric text throws NumberFormatException.
	 */
	public int getResultCode() {
		String retValCode = (String) recognizedHeaders.get(AgentRequestHeader.RESULT_CODE);

		return retValCode != null ? Integer.parseInt(retValCode) : 0;
	}

	public String getResultMessage() {
		return (String) recognizedHeaders.get(AgentRequestHeader.RESULT_MESSAGE);
	}

	public String getSprintClientId() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_ID);
	}

	public String getSprintClientSecret() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_SECRET);
	}

	/**
	 * Splits and trims the header like getBlacklistCategories, then maps each piece to a
	 * ProductBillingMethod constant; a missing or empty header gives null.
	 */
	public List<ProductBillingMethod> getSupportedBillingMethods() {
		String billingMethodList = (String) recognizedHeaders.get(AgentRequestHeader.SUPPORTED_BILLING_METHODS);
		if (billingMethodList == null || billingMethodList.isEmpty()) {
			return null;
		}

		List<ProductBillingMethod> billingMethods = new ArrayList<ProductBillingMethod>();

		if (billingMethodList.contains(",")) {
			for (String method : billingMethodList.split(",")) {
				// valueOf matches constant names exactly, letter case included, and throws
				// IllegalArgumentException for any piece naming no constant, including the empty
				// piece that "A,,B" produces.
				billingMethods.add(ProductBillingMethod.valueOf(method.trim()));
			}
		} else {
			billingMethods.add(ProductBillingMethod.valueOf(billingMethodList.trim()));
		}

		return billingMethods;
	}

	public String getSystemCode() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SYSTEM_CODE);
	}

	public String getVerificationToken() {
		return (String) recognizedHeaders.get(AgentRequestHeader.VERIFICATION_TOKEN);
	}

	/**
	 * Only TRUE in any letter case counts; null or any other text is false, which matches the TRUE
	 * and FALSE that setDeleteByToken writes.
	 */
	public boolean isDeleteByToken() {
		String deleteFlag = (String) recognizedHeaders.get(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN);
		boolean retVal = deleteFlag != null && deleteFlag.equalsIgnoreCase("TRUE") ? true : false;

		return retVal;
	}

	public boolean isIncludeInvisibleLicenses() {
		String invisibleFlag = (String) recognizedHeaders.get(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE);

		boolean retVal = invisibleFlag != null && invisibleFlag.equalsIgnoreCase("TRUE") ? true : false;

		return retVal;
	}

	/**
	 * Same TRUE test as the two flags above, without the redundant ternary.
	 */
	public boolean isReportOnly() {
		String reportOnly = (String) recognizedHeaders.get(AgentRequestHeader.REPORT_ONLY);
		boolean retVal = reportOnly != null && reportOnly.equalsIgnoreCase("TRUE");

		return retVal;
	}

	/* Setters */

	public void setAdminNotes(String adminNotes) {
		recognizedHeaders.put(AgentRequestHeader.ADMIN_NOTES, adminNotes);
	}

	/**
	 * Joins the categories into one comma-separated header value through FormatHelper, adding a
	 * separator only once the built text is non-empty so the first item gets none; a null or empty
	 * list writes nothing, leaving any earlier value in place.
	 */
	public void setBlacklistCategories(List<String> blacklistCategories) {
		if (blacklistCategories != null && !blacklistCategories.isEmpty()) {
			String siphonOutValue = "";

			for (String category : blacklistCategories) {
				if (siphonOutValue.length() > 0) {
					siphonOutValue = FormatHelper.concat(siphonOutValue, ",");
				}

				siphonOutValue = FormatHelper.concat(siphonOutValue, category);
			}

			recognizedHeaders.put(AgentRequestHeader.BLACKLIST_CATEGORIES, siphonOutValue);
		}
	}

	public void setBokuKey(String bokuKey) {
		recognizedHeaders.put(AgentRequestHeader.BOKU_KEY, bokuKey);
	}

	/**
	 * Always writes the header, FALSE included, so a false flag is sent explicitly rather than
	 * left absent.
	 */
	public void setDeleteByToken(boolean deleteByToken) {
		if (deleteByToken) {
			recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "FALSE");
		}
	}

	public void setFcmTokenState(String fcmTokenState) {
		recognizedHeaders.put(AgentRequestHeader.FCM_TOKEN_STATE, fcmTokenState);
	}

	public void setIncludeInvisibleLicenses(boolean setInvisible) {
		if (setInvisible) {
			recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "FALSE");
		}
	}

	public void setLicenseExpirationDate(Long licenseExpirationDate) {
		recognizedHeaders.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE, licenseExpirationDate);
	}

	public void setMsisdn(String msisdn) {
		recognizedHeaders.put(AgentRequestHeader.MSISDN, msisdn);
	}

	public void setNumberOfAgentsToReturn(int numberOfAgentsToReturn) {
		recognizedHeaders.put(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN, numberOfAgentsToReturn);
	}

	public void setPartner(String partner) {
		recognizedHeaders.put(AgentRequestHeader.PARTNER, partner);
	}

	public void setProductCategory(String productCategory) {
		recognizedHeaders.put(AgentRequestHeader.PRODUCT_CATEGORY, productCategory);
	}

	/**
	 * Stores the date as text in df's pattern, so reading it back through getPurchaseDate keeps
	 * whole seconds and drops the milliseconds.
	 */
	public void setPurchaseDate(Date purchaseDate) {
		recognizedHeaders.put(AgentRequestHeader.PURCHASE_DATE, df.format(purchaseDate));
	}

	public void setResultCode(int resultCode) {
		recognizedHeaders.put(AgentRequestHeader.RESULT_CODE, resultCode);
	}

	public void setResultMessage(String resultMessage) {
		recognizedHeaders.put(AgentRequestHeader.RESULT_MESSAGE, resultMessage);
	}

	public void setSprintClientId(String sprintClientId) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_ID, sprintClientId);
	}

	public void setSprintClientSecret(String sprintClientSecret) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_SECRET, sprintClientSecret);
	}

	/**
	 * Writes each constant's name() joined by commas, the exact form getSupportedBillingMethods
	 * turns back with valueOf; a null or empty list leaves the header unchanged.
	 */
	public void setSupportedBillingMethods(List<ProductBillingMethod> supportedBillingMethods) {
		if (supportedBillingMethods != null && !supportedBillingMethods.isEmpty()) {
			String siphonOutValue = "";

			for (ProductBillingMethod type : supportedBillingMethods) {
				if (siphonOutValue.length() > 0) {
					siphonOutValue = FormatHelper.concat(siphonOutValue, ",");
				}

				siphonOutValue = FormatHelper.newBuilder(siphonOutValue).append(type.name()).toString();
			}

			recognizedHeaders.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS, siphonOutValue);
		}
	}

	public void setSystemCode(String systemCode) {
		recognizedHeaders.put(AgentRequestHeader.SYSTEM_CODE, systemCode);
	}

	public void setVerificationToken(String verificationToken) {
		recognizedHeaders.put(AgentRequestHeader.VERIFICATION_TOKEN, verificationToken);
	}
}
