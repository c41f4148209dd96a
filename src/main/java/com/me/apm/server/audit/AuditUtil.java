/*
 * Writes entries to AM_AUDITLOG and formats a monitor as "display name (type)" for audit text.
 * Both writers resolve the description from a message key and its arguments through FormatUtil
 * before inserting, so the stored text is fixed at write time.
 */
package com.me.apm.server.audit;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.FormatUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AuditUtil {
	public void addChangestoAudit(int operation, long resourceId, String descriptionKey, String[] args, long time) throws SQLException {
		AMConnectionPool.executeUpdate("INSERT INTO AM_AUDITLOG (OPERATION, RESOURCEID, DESCRIPTION, AUDITTIME) VALUES (?, ?, ?, ?)", operation, resourceId, FormatUtil.getString(descriptionKey, (Object[]) args), time);
	}

	/** "display name (type)" of the monitor. */
	public static String getDisplayNameAndTypeForResId(String resourceId) throws SQLException {
		try (PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT DISPLAYNAME, TYPE FROM AM_ManagedObject WHERE RESOURCEID = ?")) {
			ps.setLong(1, Long.parseLong(resourceId));
			try (ResultSet rs = ps.executeQuery()) {
				// An unknown ID falls back to the ID string itself; a non-numeric ID throws
				// NumberFormatException before the query runs.
				return rs.next() ? rs.getString(1) + " (" + rs.getString(2) + ")" : resourceId;
			}
		}
	}

	/** The same entry, with the user and the client address of the change. */
	public void addChangestoAudit(int operationId, long resourceId, String messageKey, String[] messageArgs, long time, String userName, String clientAddress) throws SQLException {
		AMConnectionPool.executeUpdate("INSERT INTO AM_AUDITLOG (OPERATION, RESOURCEID, DESCRIPTION, AUDITTIME, USERNAME, CLIENTADDRESS) VALUES (?, ?, ?, ?, ?, ?)", operationId, resourceId, FormatUtil.getString(messageKey, (Object[]) messageArgs), time, userName, clientAddress);
	}
}
