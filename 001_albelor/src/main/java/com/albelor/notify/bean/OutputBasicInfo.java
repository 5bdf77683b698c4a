/*
 * Carries one event to be notified from its sender to the notify controller. SendQueue.put casts
 * the queued message to this type, and NotifyControllerBean.notify copies each field into one
 * column of a notify_event row, turning the generation time into a SQL timestamp. The class sets
 * no defaults of its own, so unset text fields stay null and priority and generationDate stay 0.
 */
package com.albelor.notify.bean;

/**
 * An event to notify: where it comes from (plugin, monitor, facility and its scope path, application),
 * its message, its priority (0 critical, 1 unknown, 2 warning, 3 info) and when it arose (epoch ms).
 */
public class OutputBasicInfo {
	private String pluginId;
	private String monitorId;
	private String facilityId;
	private String scopeText;
	private String application;
	private String messageId;
	private String message;
	private String messageOrg;
	/**
	 * Bound with setInt as it stands; nothing here keeps it within 0 to 3.
	 */
	private int priority;
	/**
	 * Milliseconds since the epoch, handed to java.sql.Timestamp when stored; left unset it is 0,
	 * the epoch itself.
	 */
	private long generationDate;

	public String getPluginId() {
		return pluginId;
	}
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
	public String getMonitorId() {
		return monitorId;
	}
	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}
	public String getFacilityId() {
		return facilityId;
	}
	public void setFacilityId(String facilityId) {
		this.facilityId = facilityId;
	}
	public String getScopeText() {
		return scopeText;
	}
	public void setScopeText(String scopeText) {
		this.scopeText = scopeText;
	}
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getMessageOrg() {
		return messageOrg;
	}
	public void setMessageOrg(String messageOrg) {
		this.messageOrg = messageOrg;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public long getGenerationDate() {
		return generationDate;
	}
	public void setGenerationDate(long generationDate) {
		this.generationDate = generationDate;
	}
}
