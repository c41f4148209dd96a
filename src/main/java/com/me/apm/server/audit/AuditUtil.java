package com.me.apm.server.audit;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.FormatUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AuditUtil {

	/**
	 * Writes one audit-trail entry: the operation, the resource, the localized message and the time.
	 */
	public void addChangestoAudit(int operationId, long resourceId, String messageKey, String[] messageArgs, long time) throws SQLException {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_AUDITLOG (OPERATIONID, RESOURCEID, MESSAGE, AUDITTIME) VALUES (?, ?, ?, ?)");
		try {
			ps.setInt(1, operationId);
			ps.setLong(2, resourceId);
			ps.setString(3, FormatUtil.getString(messageKey, (Object[]) messageArgs));
			ps.setLong(4, time);
			ps.executeUpdate();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	/** The same entry, with the user and the client address of the change. */
	public void addChangestoAudit(int operationId, long resourceId, String messageKey, String[] messageArgs, long time, String userName, String clientAddress) throws SQLException {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_AUDITLOG (OPERATIONID, RESOURCEID, MESSAGE, AUDITTIME, USERNAME, CLIENTADDRESS) VALUES (?, ?, ?, ?, ?, ?)");
		try {
			ps.setInt(1, operationId);
			ps.setLong(2, resourceId);
			ps.setString(3, FormatUtil.getString(messageKey, (Object[]) messageArgs));
			ps.setLong(4, time);
			ps.setString(5, userName);
			ps.setString(6, clientAddress);
			ps.executeUpdate();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
}
