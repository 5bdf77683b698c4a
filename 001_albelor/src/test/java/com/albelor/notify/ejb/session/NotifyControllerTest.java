package com.albelor.notify.ejb.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albelor.commons.util.ConnectionManager;
import com.albelor.commons.util.SendQueue;
import com.albelor.container.Container;
import com.albelor.notify.bean.NotifyRelationInfo;
import com.albelor.notify.bean.OutputBasicInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notify groups and events through NotifyControllerUtil on the container stand-in and the
 * database of the settings. Test groups and monitors have ids starting with "test-".
 */
public class NotifyControllerTest {
	private NotifyControllerLocal notify;

	@BeforeClass
	public static void deploy() throws Exception {
		Container.start();
		Container.deploySession(NotifyControllerLocalHome.class, NotifyControllerLocal.class, NotifyControllerBean.class);
	}

	@Before
	public void clean() throws Exception {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			for (String sql : new String[] {"DELETE FROM notify_relation WHERE notify_group_id LIKE 'test-%'",
					"DELETE FROM notify_event WHERE monitor_id LIKE 'test-%'"}) {
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.executeUpdate();
				}
			}
		}
		notify = NotifyControllerUtil.getLocalHome().create();
	}

	@Test
	public void relationsOfAGroupAreAddedReplacedAndDeleted() throws Exception {
		notify.addNotifyRelation(Arrays.asList(relation("test-g1", "mail"), relation("test-g1", "event"), relation("test-g2", "event")));
		assertEquals(2, notify.getNotifyRelation("test-g1").size());

		notify.modifyNotifyRelation(Arrays.asList(relation(null, "status")), "test-g1");
		List<NotifyRelationInfo> g1 = notify.getNotifyRelation("test-g1");
		assertEquals(1, g1.size());
		assertEquals("status", g1.get(0).getNotifyId());
		assertEquals(Integer.valueOf(3), g1.get(0).getNotifyType());

		notify.deleteNotifyRelation("test-g1");
		assertTrue(notify.getNotifyRelation("test-g1").isEmpty());
		assertEquals(1, notify.getNotifyRelation("test-g2").size());
	}

	@Test
	public void notificationsAreRecordedAsEvents() throws Exception {
		OutputBasicInfo info = new OutputBasicInfo();
		info.setMonitorId("test-m1");
		info.setFacilityId("test-node");
		info.setMessage("over the limit");
		info.setPriority(2);
		info.setGenerationDate(1000L);
		notify.notify(info, "test-g1");
		new SendQueue("queue/albelorNotifyEvent").put(info);

		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT notify_group_id, facility_id, message, priority, generation_date"
						+ " FROM notify_event WHERE monitor_id = 'test-m1' ORDER BY event_id")) {
			ResultSet rs = stmt.executeQuery();
			for (String group : new String[] {"test-g1", null}) {
				assertTrue(rs.next());
				assertEquals(group, rs.getString(1));
				assertEquals("test-node", rs.getString(2));
				assertEquals("over the limit", rs.getString(3));
				assertEquals(2, rs.getInt(4));
				assertEquals(1000L, rs.getTimestamp(5).getTime());
			}
			assertFalse(rs.next());
		}
	}

	private static NotifyRelationInfo relation(String notifyGroupId, String notifyId) {
		NotifyRelationInfo info = new NotifyRelationInfo();
		info.setNotifyGroupId(notifyGroupId);
		info.setNotifyId(notifyId);
		info.setNotifyType(3);
		return info;
	}
}
