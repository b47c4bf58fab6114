/*
 * Holds an authorization provider's settings: a web API block, default registration values keyed
 * by setup field, on-net blocking service details, a software version prefix and a type name. The
 * constructor fills empty defaults, and the setters then replace them. validate() rejects only a
 * missing type, while getSoftwareVersionPrefix() separately refuses to hand out an empty prefix.
 */
package com.velledex.common.config;

import app.cache.error.WrappedException;

import java.util.HashMap;
import java.util.Map;

public class AuthProviderConfig implements MoboConfigBase
{    
	/**
	 * toString() yields the lowercase call name (for example "rotatekey"), but Enum.valueOf still
	 * expects the constant name such as ROTATEKEY, so turning a call name back into a constant
	 * needs a search over values().
	 */
	public enum Calls 
	{
		REGISTER("register"),
		CONFIGURE("configure"),
		AUTHORIZE("authorize"),
		ROTATEKEY("rotatekey"),
		REPORT("report"),
		OFFNETTEST("offnettest"),
        /**
         * This name keeps its inner capital, "problemReport", unlike the other all-lowercase
         * names.
         */
        PROBLEMREPORT("problemReport");
		
		private final String _name;
		
		Calls(String name) 
		{
			this._name = name;
		}

		@Override public String toString() { 
			return _name; 
		}
	}	
			
	private WebApiConfig api;
	private Map<SetupInputConfig.SetupInputConfigField, String> defaultRegistrationValues;	
	private String onNetBlockingServiceDomain;
	private String[] onNetBlockingServiceNames;
	private String onNetBlockingServiceType;
	private String onNetBlockingTXTKey;    
    private String softwareVersionPrefix;
	private String type;
	
	
	public AuthProviderConfig()
	{
		type = "";
		softwareVersionPrefix = "";
		onNetBlockingServiceNames = new String[] {};
		// Left null rather than "" like the other strings, so callers of getOnNetBlockingTXTKey()
		// must handle null.
		onNetBlockingTXTKey = null;
		onNetBlockingServiceType = "";
		onNetBlockingServiceDomain = "";
		defaultRegistrationValues = new HashMap<SetupInputConfig.SetupInputConfigField, String>();
		api = new WebApiConfig();
	}
	
	public WebApiConfig getApi() {
		return api;
	}
	
	/**
	 * Returns the stored map itself, so changes a caller makes to it are seen by this config.
	 */
	public Map<SetupInputConfig.SetupInputConfigField, String> getDefaultRegistrationValues() {
		return defaultRegistrationValues;
	}
	
	public String getOnNetBlockingServiceDomain() {
		return onNetBlockingServiceDomain;
	}
	
	public String[] getOnNetBlockingServiceNames() {
		return onNetBlockingServiceNames;
	}
	
	public String getOnNetBlockingServiceType() {
		return onNetBlockingServiceType;
	}
	
	public String getOnNetBlockingTXTKey() {
		return onNetBlockingTXTKey;
	}
	
	/**
	 * With the constructor default of "" this throws until setSoftwareVersionPrefix() supplies a
	 * non-empty value; validate() does not check it, so a config can pass validation and still
	 * throw here.
	 */
	public String getSoftwareVersionPrefix() throws WrappedException	{		
		if(softwareVersionPrefix == null || softwareVersionPrefix.isEmpty())
			throw new WrappedException("no softwareVersionPrefix");
		return softwareVersionPrefix;
	}

	public String getType() {
		return type;
	}
	
	public void setApi(WebApiConfig api) {
		this.api = api;
	}
	
	public void setDefaultRegistrationValues( Map<SetupInputConfig.SetupInputConfigField, String> fields ) {
		this.defaultRegistrationValues = fields;
	}
	
	public void setOnNetBlockingServiceDomain(String onNetBlockingServiceDomain) {
		this.onNetBlockingServiceDomain = onNetBlockingServiceDomain;
	}
	
	public void setOnNetBlockingServiceNames(String[] onNetBlockingServiceNames) {
		this.onNetBlockingServiceNames = onNetBlockingServiceNames;
	}
	
	public void setOnNetBlockingServiceType(String onNetBlockingServiceType) {
		this.onNetBlockingServiceType = onNetBlockingServiceType;
	}
	
	public void setOnNetBlockingTXTKey(String onNetBlockingTXTKey) {
		this.onNetBlockingTXTKey = onNetBlockingTXTKey;
	}
	
	public void setSoftwareVersionPrefix(String softwareVersionPrefix) {
		this.softwareVersionPrefix = softwareVersionPrefix;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Only the type name is checked: null or "" fails, and any other string passes.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		if( type == null || type.isEmpty() )
			throw new IllegalArgumentException("AuthProviderConfig missing type name");
	}
}
