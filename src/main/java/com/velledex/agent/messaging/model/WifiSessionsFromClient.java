/*
 * Carries one network's per-day session counts as sent by a client, in four nullable counts split
 * into secured versus unsecured and boosted versus not, plus creation and update stamps. Jackson
 * builds it through the no-argument constructor and the setters, and @JsonTypeName gives it the
 * type name wifiSessionsFromClient. The full constructor fills every field directly.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

@JsonTypeName("wifiSessionsFromClient")
@JsonDeserialize(as = WifiSessionsFromClient.class)
public class WifiSessionsFromClient {

	  /**
	   * The three dates are primitive longs, so an absent value reads as 0; toString formats them
	   * as milliseconds since the epoch.
	   */
	  private long createDate;

	  private String networkId;

	  /** session date of this datum */
	  private long sessionDate;

	  private long updateDate;

	  /**
	   * The counts are boxed Longs, so null means no value was supplied, unlike the zero default
	   * of the dates.
	   */
	  private Long securedCount;

	  private Long unsecuredCount;
	  
	  private Long securedBoostedCount;

	  private Long unsecuredBoostedCount;

	  public WifiSessionsFromClient() {

	  }

	  /**
	   * Argument order differs from field order: the four counts come between sessionDate and the
	   * two stamps, so createDate and updateDate are the last two arguments.
	   */
	  public WifiSessionsFromClient(String networkId, long sessionDate,
				 Long securedCount, Long unsecuredCount,  Long securedBoostedCount,Long unsecuredBoostedCount, long createDate, long updateDate) {
		    this.networkId = networkId;
		    this.sessionDate = sessionDate;
		    this.securedCount = securedCount;
		    this.unsecuredCount = unsecuredCount;
		    this.securedBoostedCount = securedBoostedCount;
		    this.unsecuredBoostedCount = unsecuredBoostedCount;
		    this.createDate = createDate;
		    this.updateDate = updateDate;
			}

	  public long getCreateDate() {
		    return createDate;
		  }
	  
	  public String getNetworkId() {
		    return networkId;
		  }
	  
	  public Long getSecuredBoostedCount() {
		    return securedBoostedCount;
		  }

		  public Long getSecuredCount() {
		    return securedCount;
		  }

		  public long getSessionDate() {
		    return sessionDate;
		  }
	 
		  public Long getUnsecuredBoostedCount() {
		    return unsecuredBoostedCount;
		  }

		  public Long getUnsecuredCount() {
		    return unsecuredCount;
		  }

		  public long getUpdateDate() {
		    return updateDate;
		  }
		  
		  public void setCreateDate(long l) {
		    this.createDate = l;
		  }
		  public void setNetworkId(String skey) {
			    this.networkId = skey;
			  }
		  	  public void setSecuredBoostedCount(Long secured) {
			    this.securedBoostedCount = secured;
			  }

			  public void setSecuredCount(Long i) {
			    this.securedCount = i;
			  }

			  public void setSessionDate(long l) {
			    this.sessionDate = l;
			  }

			  public void setUnsecuredBoostedCount(Long unsecured) {
			    this.unsecuredBoostedCount = unsecured;
			  }

			  public void setUnsecuredCount(Long unsecured) {
			    this.unsecuredCount = unsecured;
			  }

			  public void setUpdateDate(long l) {
			    this.updateDate = l;
			  }
		  
		  @Override
		  public String toString() {
		    // Both formatters are built on each call and use the default time zone.
		    // DateFormat.format accepts a Number and reads it as epoch milliseconds, so a
		    // sessionDate of 0 prints as the epoch's date in that zone.
		    DateFormat eldDf = new SimpleDateFormat("MM-dd-yyyy");
		    DateFormat eldTimestampDf = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
		    StringBuilder sb = new StringBuilder();
		    sb.append("networkId=").append(networkId);
		    sb.append(", Day=").append(sessionDate).append("(").append(eldDf.format(sessionDate)).append(")");
		    sb.append(", securedCount=").append(securedCount);
		    sb.append(", unsecuredCount=").append(unsecuredCount);
		    sb.append(", securedBoostedCount=").append(securedBoostedCount);
		    sb.append(", unsecuredBoostedCount=").append(unsecuredBoostedCount);
		    sb.append(", createDate=").append(eldTimestampDf.format(createDate));
		    return sb.toString();
}
}
