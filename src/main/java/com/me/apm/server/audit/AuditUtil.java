package com.me.apm.server.audit;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.FormatUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AuditUtil {
	public void addChangestoAudit(int operation, long userId, String descriptionKey, String[] args, long time) throws SQLException {
		AMConnectionPool.executeUpdate("INSERT INTO AM_AUDITLOG (OPERATION, USERID, DESCRIPTION, AUDITTIME) VALUES (?, ?, ?, ?)", operation, userId, FormatUtil.getString(descriptionKey, (Object[]) args), time);
	}

	/** "display name (type)" of the monitor. */
	public static String getDisplayNameAndTypeForResId(String resourceId) throws SQLException {
		try (PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT DISPLAYNAME, TYPE FROM AM_ManagedObject WHERE RESOURCEID = ?")) {
			ps.setLong(1, Long.parseLong(resourceId));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) + " (" + rs.getString(2) + ")" : resourceId;
			}
		}
	}
}
