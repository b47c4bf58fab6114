/*
 * Holds the content types and domain matchers that a bandwidth rule applies to, and validates by
 * asking each domain matcher to validate itself.
 */
package com.velledex.common.config;

public class BandwidthManagedConfigBase implements MoboConfigBase
{


	/**
	 * These fields are public so that subclasses can replace the defaults directly, as
	 * BandwidthManagedExcludedConfig does for contentTypes.
	 */
	public String[] contentTypes;
	public DomainMatcherConfig[] domains;

	
	public BandwidthManagedConfigBase() {
		contentTypes = new String[] {};
		domains = new DomainMatcherConfig[] {};
	}
	
	private void validateDomains(){
		for( DomainMatcherConfig domain : getDomains() ){
			domain.validate();
		}
	}
	
	public String[] getContentTypes() {
		return contentTypes;
	}

	public DomainMatcherConfig[] getDomains() {
		return domains;
	}	
	
	public void setContentTypes(String[] contentTypes) {
		this.contentTypes = contentTypes;
	}
	
	public void setDomains(DomainMatcherConfig[] domains) {
		this.domains = domains;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		validateDomains();
	}
}
