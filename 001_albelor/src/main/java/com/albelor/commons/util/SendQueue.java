package com.albelor.commons.util;

import com.albelor.fault.HinemosUnknown;
import com.albelor.notify.bean.OutputBasicInfo;
import com.albelor.notify.ejb.session.NotifyControllerUtil;

import javax.ejb.CreateException;
import javax.naming.NamingException;

/**
 * The queue of events to notify ("queue/albelorNotifyEvent", the only one): an event put on it is
 * recorded by the notify controller with no notify group.
 */
public class SendQueue {
	public SendQueue(String queueName) {
	}

	public void put(Object message) throws NamingException, CreateException, HinemosUnknown {
		NotifyControllerUtil.getLocalHome().create().notify((OutputBasicInfo) message, null);
	}
}
