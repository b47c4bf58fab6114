/*
 * Holds one network access point reported by a client: its type, cell type, identifiers, optional
 * coordinates and extra client text. Jackson builds it through the no-argument constructor and the
 * setters. The two identifier setters cap the length of their input. toString renders every field
 * except cellType for logs.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import app.util.FormatHelper;

@JsonTypeName("networkAccessPointFromClient")
@JsonDeserialize(as = com.velledex.agent.messaging.model.NetworkAccessPointFromClient.class)
public class NetworkAccessPointFromClient {
	
	private String apType;
	private String cellType;
	/**
	 * Null means no coordinate was reported; toString then prints the word null.
	 */
	private Double latitude = null;
	private Double longitude = null;
	private String moreInfoClient;
	private String networkAccessPointId;
	private String networkId;
	
	public NetworkAccessPointFromClient() {
		// JsonDeserialize
	}

	public String getApType() {
		return apType;
	}
	
	public String getCellType() {
		return cellType;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	
	public Double getLongitude() {
		return longitude;
	}

	public String getMoreInfoClient() {
		return moreInfoClient;
	}

	public String getNetworkAccessPointId() {
		return networkAccessPointId;
	}
	
	public String getNetworkId() {
		return networkId;
	}
	
	public void setApType(String apType) {
		this.apType = apType;
	}
	
	public void setCellType(String cellType) {
		this.cellType = cellType;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setMoreInfoClient(String moreInfoClient) {
		this.moreInfoClient = moreInfoClient;
	}
    
	public void setNetworkAccessPointId(String networkAccessPointId) {
		// A value longer than 255 characters is truncated before it is stored. A null argument
		// throws NullPointerException from length().
		this.networkAccessPointId = networkAccessPointId.length()>255? networkAccessPointId.substring(0, 254):networkAccessPointId;
	}
	
	public void setNetworkId(String networkId) {
		// Same length cap and null behaviour as setNetworkAccessPointId.
		this.networkId = networkId.length()>255? networkId.substring(0, 254):networkId;
	}
	
	@Override
	public String toString() {
		// FormatHelper.newBuilder yields a StringBuilder here, so null fields append as the text
		// null instead of failing.
		return FormatHelper.newBuilder("apType=").append(apType).append(", networkAccessPointId=").append(networkAccessPointId)
				.append(", networkId=").append(networkId)
				.append(", latitude=").append(latitude)
				.append(", longitude=").append(longitude)
				.append(", moreInfoClient=").append(moreInfoClient).toString();		
	}
}
