/*
 * Deploys the notify controller session bean, puts one event on the SendQueue named
 * "queue/albelorNotifyEvent", then reads the notify_event table to check the row written for it.
 * Stale rows for the monitor are deleted first, so exactly one row is expected.
 */
package com.albelor.notify.ejb.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.albelor.commons.util.ConnectionManager;
import com.albelor.commons.util.SendQueue;
import com.albelor.container.Container;
import com.albelor.notify.bean.OutputBasicInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Events through NotifyControllerUtil on the container stand-in and the database of the settings,
 * as the jobs send them on their error paths (SendQueue); billing alarms send theirs through the
 * web-service tests. Test monitors have ids starting with "test-".
 */
public class NotifyControllerTest {

	@BeforeClass
	public static void deploy() throws Exception {
		// The container is started and the bean deployed once, before the test puts anything on
		// the queue.
		Container.start();
		Container.deploySession(NotifyControllerLocalHome.class, NotifyControllerLocal.class, NotifyControllerBean.class);
	}

	@Test
	public void eventPutOnTheSendQueueIsRecordedWithoutNotifyGroup() throws Exception {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM notify_event WHERE monitor_id = ?")) {
			// Clears earlier runs' rows so the closing assertFalse(rs.next()) sees only this
			// event.
			stmt.setString(1, "test-m1");
			stmt.executeUpdate();
		}
		OutputBasicInfo info = new OutputBasicInfo();
		info.setMonitorId("test-m1");
		info.setFacilityId("test-node");
		info.setMessage("over the limit");
		info.setPriority(2);
		info.setGenerationDate(1000L);
		// The rows are read right after put with no waiting, so the test passes only if the row is
		// written by the time put returns.
		new SendQueue("queue/albelorNotifyEvent").put(info);

		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT notify_group_id, facility_id, message, priority, generation_date"
						+ " FROM notify_event WHERE monitor_id = ?")) {
			stmt.setString(1, "test-m1");
			ResultSet rs = stmt.executeQuery();
			assertTrue(rs.next());
			// No notify group is set on the info, and the row keeps that as NULL.
			assertEquals(null, rs.getString(1));
			assertEquals("test-node", rs.getString(2));
			assertEquals("over the limit", rs.getString(3));
			assertEquals(2, rs.getInt(4));
			// The generation date of 1000 ms is stored as a timestamp and must read back as the
			// same millisecond value.
			assertEquals(1000L, rs.getTimestamp(5).getTime());
			assertFalse(rs.next());
		}
	}
}
