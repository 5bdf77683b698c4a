/*
 * Local view through which other components call the notify controller, with the same five
 * operations as NotifyControllerBean, each reporting a database failure as HinemosUnknown;
 * SendQueue reaches notify through NotifyControllerUtil's home lookup and create().
 */
package com.albelor.notify.ejb.session;

import com.albelor.fault.HinemosUnknown;
import com.albelor.notify.bean.NotifyRelationInfo;
import com.albelor.notify.bean.OutputBasicInfo;

import java.util.List;

/**
 * Local interface of the notify controller (NotifyControllerBean).
 */
public interface NotifyControllerLocal extends javax.ejb.EJBLocalObject {
	void addNotifyRelation(List<NotifyRelationInfo> infos) throws HinemosUnknown;

	List<NotifyRelationInfo> getNotifyRelation(String notifyGroupId) throws HinemosUnknown;

	void modifyNotifyRelation(List<NotifyRelationInfo> infos, String notifyGroupId) throws HinemosUnknown;

	void deleteNotifyRelation(String notifyGroupId) throws HinemosUnknown;

	void notify(OutputBasicInfo info, String notifyGroupId) throws HinemosUnknown;
}
