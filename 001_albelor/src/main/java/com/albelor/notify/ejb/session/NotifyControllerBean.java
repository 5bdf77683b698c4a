/*
 * Stores the notifications of each notify group as rows of notify_relation and appends each event
 * sent to a group as a row of notify_event. Every public method takes its connection from
 * ConnectionManager and closes it when done. Inside a thread's begin..end transaction that is the
 * shared connection and its close does nothing, so the caller's end decides the commit. Outside
 * one, each call opens its own connection and its statements commit one by one under JDBC's
 * default auto-commit. An SQLException leaves as HinemosUnknown.
 */
package com.albelor.notify.ejb.session;

import com.albelor.commons.util.ConnectionManager;
import com.albelor.fault.HinemosUnknown;
import com.albelor.notify.bean.NotifyRelationInfo;
import com.albelor.notify.bean.OutputBasicInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean that keeps the notifications of notify groups and records the events sent to them.
 * The notifications of a notify group are rows of notify_relation; each notified event is a row of
 * notify_event.
 */
public class NotifyControllerBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	public void ejbCreate() {
	}
	@Override
	public void setSessionContext(SessionContext ctx) {
	}
	@Override
	public void ejbActivate() {
	}
	@Override
	public void ejbPassivate() {
	}
	@Override
	public void ejbRemove() {
	}

	/**
	 * Adds each notification to the notify group it names.
	 */
	public void addNotifyRelation(List<NotifyRelationInfo> infos) throws HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			for (NotifyRelationInfo info : infos) {
				// The group comes from each info, so one call may fill several groups;
				// modifyNotifyRelation instead forces one group.
				insert(conn, info, info.getNotifyGroupId());
			}
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * The notifications of the notify group, none for an unknown group.
	 */
	public List<NotifyRelationInfo> getNotifyRelation(String notifyGroupId) throws HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT notify_id, notify_type, function_prefix"
						+ " FROM notify_relation WHERE notify_group_id = ? ORDER BY notify_id")) {
			stmt.setString(1, notifyGroupId);
			ResultSet rs = stmt.executeQuery();
			List<NotifyRelationInfo> infos = new ArrayList<NotifyRelationInfo>();
			while (rs.next()) {
				NotifyRelationInfo info = new NotifyRelationInfo();
				// notify_group_id is not selected because it is the WHERE key, so the argument is
				// copied in.
				info.setNotifyGroupId(notifyGroupId);
				info.setNotifyId(rs.getString(1));
				// getObject keeps a NULL notify_type as null where getInt would give 0; the cast
				// expects the driver to return an Integer.
				info.setNotifyType((Integer) rs.getObject(2));
				info.setFunctionPrefix(rs.getString(3));
				infos.add(info);
			}
			return infos;
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * The notifications given become those of the notify group.
	 */
	public void modifyNotifyRelation(List<NotifyRelationInfo> infos, String notifyGroupId) throws HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			// Deleting before inserting leaves the group with exactly the given rows, and an empty
			// list empties it. notifyGroupId overrides the ids inside infos: an info naming group
			// B passed with A is stored under A.
			delete(conn, notifyGroupId);
			for (NotifyRelationInfo info : infos) {
				insert(conn, info, notifyGroupId);
			}
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Removes every row of the group; an unknown group deletes nothing and raises no error.
	 */
	public void deleteNotifyRelation(String notifyGroupId) throws HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			delete(conn, notifyGroupId);
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Records the event for the notify group (null for none).
	 */
	public void notify(OutputBasicInfo info, String notifyGroupId) throws HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("INSERT INTO notify_event (notify_group_id, plugin_id, monitor_id,"
						+ " facility_id, scope_text, application, message_id, message, message_org, priority, generation_date)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			// SendQueue.put passes null here for events that belong to no group.
			stmt.setString(1, notifyGroupId);
			stmt.setString(2, info.getPluginId());
			stmt.setString(3, info.getMonitorId());
			stmt.setString(4, info.getFacilityId());
			stmt.setString(5, info.getScopeText());
			stmt.setString(6, info.getApplication());
			stmt.setString(7, info.getMessageId());
			stmt.setString(8, info.getMessage());
			stmt.setString(9, info.getMessageOrg());
			stmt.setInt(10, info.getPriority());
			stmt.setTimestamp(11, new Timestamp(info.getGenerationDate()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Shared by add and modify; the group id is a separate argument so that modify can override
	 * the one in info.
	 */
	private static void insert(Connection conn, NotifyRelationInfo info, String notifyGroupId) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO notify_relation (notify_group_id, notify_id, notify_type,"
				+ " function_prefix) VALUES (?, ?, ?, ?)")) {
			stmt.setString(1, notifyGroupId);
			stmt.setString(2, info.getNotifyId());
			// setObject with Types.INTEGER binds the Integer with its SQL type stated, whereas
			// setInt would need an unboxed int and fail on null.
			stmt.setObject(3, info.getNotifyType(), Types.INTEGER);
			stmt.setString(4, info.getFunctionPrefix());
			stmt.executeUpdate();
		}
	}

	private static void delete(Connection conn, String notifyGroupId) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM notify_relation WHERE notify_group_id = ?")) {
			stmt.setString(1, notifyGroupId);
			stmt.executeUpdate();
		}
	}
}
