/*
 * Describes how a client authenticates through a proxy: which provider and protocol to use, the
 * interval for refresh checks, how to recognise an unauthorized reply and which header carries
 * credentials on requests. The two nested configs supply those last two parts with their own
 * defaults. Every validate() in this file accepts any values.
 */
package com.velledex.common.config;

public class AuthRequesterConfig implements MoboConfigBase
{	
	public static class AuthorizingRequestConfig implements MoboConfigBase
	{
		private String header;
		private String value;
		
		/**
		 * Default header name and value; setValue() replaces the whole value string, including its
		 * "MoboProxy" scheme prefix, so a new value must carry any prefix it needs.
		 */
		public AuthorizingRequestConfig() 
		{
			header = "x-mobo-proxy-authorization";
			value = "MoboProxy YOUR_PROXY_AUTH_TOKEN";
		}
		
		public String getHeader() {
			return header;
		}
		
		public String getValue() { 
			return this.value; 
		}
		
		public void setHeader(String header) {
			this.header = header; 
		}

		public void setValue(String value) {
			this.value =  value; 
		}	
		
		@Override
		public void validate() throws IllegalArgumentException {
		}
	}	
	
	public static class UnauthorizedDetectionConfig implements MoboConfigBase
	{
		private String extraHeader;
	    private String header;
		private int statusCode;
		
		public UnauthorizedDetectionConfig() 
		{
			extraHeader = "x-mobo-auth"; 
            header = "Proxy-Authenticate";
		    // 407 is the HTTP Proxy Authentication Required status, and Proxy-Authenticate is the
		    // standard header that comes with it.
		    statusCode = 407;
		}
		
		public String getExtraHeader() {
			return extraHeader;
		}
		
		public String getHeader()	{
			return header;
		}
		
		public int getStatusCode() {
			return statusCode;
		}

		public void setExtraHeader(String extraHeader) {
			this.extraHeader = extraHeader;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
		
		@Override
		public void validate() throws IllegalArgumentException {
		}
	}
	
	
	public enum SupportedProtocols 
	{
		HTTPDIGEST("httpdigest"),
		CUSTOM("custom"),
		FIXED("fixed");
		
		private final String _name;
		
		SupportedProtocols(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		} 
	}

	private AuthorizingRequestConfig requests;
	private String protocol;
	private String provider;
	private UnauthorizedDetectionConfig noauth;
	private long refreshCheckIntervalMS;
	
	public AuthRequesterConfig() 
	{
		provider = "prod";
		// The protocol is stored as its lowercase string, so the default is "fixed" rather than
		// the enum constant; compare it against SupportedProtocols values through toString().
		protocol = SupportedProtocols.FIXED.toString();
		// 10000 ms, so ten seconds between refresh checks by default.
		refreshCheckIntervalMS = 10000;
		noauth = new UnauthorizedDetectionConfig();
		requests = new AuthorizingRequestConfig();
	}
	
	public UnauthorizedDetectionConfig getNoauth() {
		return noauth;
	}

	public String getProtocol() {
		return protocol;
	}
	
	public String getProvider() {
		return provider;
	}

	public long getRefreshCheckIntervalMS() { 
		return refreshCheckIntervalMS; 
	}

	public AuthorizingRequestConfig getRequests() { 
		return requests; 
	}

	public void setNoauth(UnauthorizedDetectionConfig noauth) {
		this.noauth = noauth;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public void setProvider( String provider ){
		this.provider = provider;
	}

	public void setRefreshCheckIntervalMS(long refreshCheckIntervalMS) {
		this.refreshCheckIntervalMS = refreshCheckIntervalMS;
	}

	public void setRequests(AuthorizingRequestConfig requests) {
		this.requests = requests;
	}	
	
	@Override
	public void validate() throws IllegalArgumentException {
	}		
}
