package com.albelor.notify.bean;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * One notification of a notify group: the notify group id that a setting (e.g. a billing alarm)
 * holds, the id and type of a notification setting, and the prefix of the function that owns the
 * group. Its web-service type has the notification namespace, as the client reads it.
 */
@XmlType(namespace = "http://notify.ws.albelor.com")
public class NotifyRelationInfo implements Serializable {
	private static final long serialVersionUID = 5916374401221318254L;

	private String notifyGroupId;
	private String notifyId;
	private Integer notifyType;
	private String functionPrefix;

	public String getNotifyGroupId() {
		return notifyGroupId;
	}

	public void setNotifyGroupId(String notifyGroupId) {
		this.notifyGroupId = notifyGroupId;
	}

	public String getNotifyId() {
		return notifyId;
	}

	public void setNotifyId(String notifyId) {
		this.notifyId = notifyId;
	}

	public Integer getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(Integer notifyType) {
		this.notifyType = notifyType;
	}

	public String getFunctionPrefix() {
		return functionPrefix;
	}

	public void setFunctionPrefix(String functionPrefix) {
		this.functionPrefix = functionPrefix;
	}
}
