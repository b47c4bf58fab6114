package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data holder for a push request bound for a client. Every section except data is held as a plain
 * string, not as a nested object.
 */
public class FcmV1RequestForClient implements Serializable {
	
	private static final long serialVersionUID = 1L;
		
	private String androidConfig;
	private String apnsConfig;
	/**
	 * Insertion-ordered, so entries keep the order in which they were put. Starts empty rather
	 * than null.
	 */
	private Map<String,String> data = new LinkedHashMap<String, String>();
	private String fcmOptions;
	private String notification;
	private String webpushConfig;
	
	public FcmV1RequestForClient() {
		
	}

	/**
	 * @return the androidConfig
	 */
	public String getAndroidConfig() {
		return androidConfig;
	}

	/**
	 * @return the apnsConfig
	 */
	public String getApnsConfig() {
		return apnsConfig;
	}

	/**
	 * @return the data
	 */
	public Map<String, String> getData() {
		// Returns the live map, so callers that change it change this request.
		return data;
	}
	
	/**
	 * @return the fcmOptions
	 */
	public String getFcmOptions() {
		return fcmOptions;
	}

	/**
	 * @return the notification
	 */
	public String getNotification() {
		return notification;
	}

	/**
	 * @return the webpushConfig
	 */
	public String getWebpushConfig() {
		return webpushConfig;
	}
	
	/**
	 * @param androidConfig the androidConfig to set
	 */
	public void setAndroidConfig(String androidConfig) {
		this.androidConfig = androidConfig;
	}

	/**
	 * @param apnsConfig the apnsConfig to set
	 */
	public void setApnsConfig(String apnsConfig) {
		this.apnsConfig = apnsConfig;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(Map<String, String> data) {
		// Replaces the map as given. Passing null leaves data null, not empty.
		this.data = data;
	}
	
	/**
	 * @param fcmOptions the fcmOptions to set
	 */
	public void setFcmOptions(String fcmOptions) {
		this.fcmOptions = fcmOptions;
	}

	/**
	 * @param notification the notification to set
	 */
	public void setNotification(String notification) {
		this.notification = notification;
	}

	/**
	 * @param webpushConfig the webpushConfig to set
	 */
	public void setWebpushConfig(String webpushConfig) {
		this.webpushConfig = webpushConfig;
	}
}
