package com.me.apm.server.audit;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;

import org.json.JSONArray;

public class AuditUtil {

	/** Adds an audit-trail entry: the message key and its arguments are resolved when shown. */
	public void addChangestoAudit(int operationId, long resourceId, String messageKey, String[] messageArgs, long time, String userName, String clientAddress) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_AUDITLOG (OPERATIONID, RESOURCEID, MESSAGEKEY, MESSAGEARGS, AUDITTIME, USERNAME, CLIENTADDRESS) VALUES (?, ?, ?, ?, ?, ?, ?)");
		try {
			ps.setInt(1, operationId);
			ps.setLong(2, resourceId);
			ps.setString(3, messageKey);
			ps.setString(4, new JSONArray(messageArgs).toString());
			ps.setLong(5, time);
			ps.setString(6, userName);
			ps.setString(7, clientAddress);
			ps.executeUpdate();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
}
