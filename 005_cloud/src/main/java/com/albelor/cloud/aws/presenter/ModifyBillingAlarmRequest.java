/*
 * Serializable bean for the settings of a billing alarm change: name, description, notification
 * relations, target, two thresholds and a flag. It does no checks, so every field may be null.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.notify.NotifyRelationInfo;

import java.io.Serializable;
import java.util.List;

public class ModifyBillingAlarmRequest implements Serializable{
	private static final long serialVersionUID = 7974271239767008229L;
	private String alarmName;
	private String description;
	/**
	 * The list reference is stored and returned as given, so changes made through either side are
	 * visible to the other.
	 */
	private List<NotifyRelationInfo> notifyRelationInfos;
	private String target;
	/**
	 * The thresholds are boxed Doubles, so null is possible; callers that unbox them must check
	 * for null first.
	 */
	private Double thresholdInfoLimit;
	private Double thresholdWarnLimit;
	private Boolean validFlg;
	
	public ModifyBillingAlarmRequest() {
		
	}
	
	public String getAlarmName() {
		return alarmName;
	}
	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<NotifyRelationInfo> getNotifyRelationInfos() {
		return notifyRelationInfos;
	}
	public void setNotifyRelationInfos(List<NotifyRelationInfo> notifyRelationInfos) {
		this.notifyRelationInfos = notifyRelationInfos;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public Double getThresholdInfoLimit() {
		return thresholdInfoLimit;
	}
	public void setThresholdInfoLimit(Double thresholdInfoLimit) {
		this.thresholdInfoLimit = thresholdInfoLimit;
	}
	public Double getThresholdWarnLimit() {
		return thresholdWarnLimit;
	}
	public void setThresholdWarnLimit(Double thresholdWarnLimit) {
		this.thresholdWarnLimit = thresholdWarnLimit;
	}
	/**
	 * Returns the boxed Boolean, which may be null; unboxing it in a condition throws a
	 * NullPointerException when it was never set.
	 */
	public Boolean isValidFlg() {
		return validFlg;
	}
	public void setValidFlg(Boolean validFlg) {
		this.validFlg = validFlg;
	}
}
