/*
 * Plain settings holder for one named plugin: whether it is enabled, plus two record limits, one
 * for queued records and one for records per send.
 */
package com.velledex.agent.messaging.model;

/**
 * Configuration parameters for a plugin.
 */
public class PluginConfiguration {
	/**
	 * Every field starts at its Java default until a setter runs: disabled, zero limits and a null
	 * name.
	 */
	private boolean enabled;
	private int maxRecordsInQue;
	private int maxRecordsToSend;
	private String pluginName;
	
	public int getMaxRecordsInQue() {
		return this.maxRecordsInQue;
	}
	
	public int getMaxRecordsToSend() {
		return this.maxRecordsToSend;
	}
	
	public String getPluginName() {
		return this.pluginName;
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setMaxRecordsInQue(int maxRecordsInQue) {
		this.maxRecordsInQue = maxRecordsInQue;
	}
	
	public void setMaxRecordsToSend(int maxRecordsToSend) {
		this.maxRecordsToSend = maxRecordsToSend;
	}
	
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
}
