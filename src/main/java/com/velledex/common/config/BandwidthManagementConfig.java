/*
 * Top-level bandwidth throttling settings: an enabled flag, a name, a kbps cap, rules for managed
 * requests, an excluded set that starts from BandwidthManagedExcludedConfig defaults, and a list
 * of unthrottled rates. validate() checks the managed rules first, then the excluded set, then the
 * order of the rates.
 */
package com.velledex.common.config;

public class BandwidthManagementConfig implements MoboConfigBase
{
	
	private boolean enabled;
	private BandwidthManagedExcludedConfig excluded;
	private int maxKbps;
	private BandwidthManagedRequestConfig[] managed;	
	private String name;
	private Integer[] unthrottledRates;
	
	public BandwidthManagementConfig(){
		
		name = "";
		enabled = true;
		maxKbps = 500;
		// Listed from highest to lowest, which validate() requires.
		unthrottledRates = new Integer[] { 2114, 927,  600, 349, 100 };
		managed = new BandwidthManagedRequestConfig[]{};
		excluded = new BandwidthManagedExcludedConfig();
	}
	
	public BandwidthManagedExcludedConfig getExcluded(){
		return excluded;
	}
	
	public BandwidthManagedRequestConfig[] getManaged(){
		return managed;
	}
	
	public int getMaxKbps() {
		return maxKbps;
	}	
	
	public String getName() {
		return name;
	}

	public Integer[] getUnthrottledRates() {
		return unthrottledRates;
	}	
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setExcluded( BandwidthManagedExcludedConfig excluded ){
		this.excluded = excluded;
	}	
	
	public void setManaged( BandwidthManagedRequestConfig[] managed ){
		this.managed = managed;
	}		
	
	public void setMaxKbps(int maxKbps) {
		this.maxKbps = maxKbps;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUnthrottledRates(Integer[] unthrottledRates) {
		this.unthrottledRates = unthrottledRates;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		
		// A null managed array or excluded config is skipped rather than rejected, and an empty
		// array validates trivially.
		if( managed != null )
			
			for( BandwidthManagedRequestConfig request : managed )
				request.validate();
				
		if( excluded != null )
			excluded.validate();	
		
		// rates must be in descending order
		if( unthrottledRates.length > 1 ){
			// Adjacent pairs are compared, so equal neighbours pass: {600, 600, 100} is accepted,
			// while {100, 349} fails at _i = 0 because 100 < 349. Arrays of length 0 or 1 skip the
			// check.
			for( int _i = 0; _i < unthrottledRates.length-1; _i++ )
				if( unthrottledRates[_i] < unthrottledRates[_i+1] )
					throw new IllegalArgumentException("Incorrect unthrottled rates order");
		}		
	}
}
