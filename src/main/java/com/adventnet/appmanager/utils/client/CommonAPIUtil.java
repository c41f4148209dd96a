package com.adventnet.appmanager.utils.client;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CommonAPIUtil {

	/**
	 * An operator sees only the monitors assigned to it in AM_USERRESOURCESTABLE; every other role sees all.
	 */
	public static String getConditionForOperator(String apiKey) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT USERID FROM AM_USERS WHERE APIKEY = ? AND ROLE = 'OPERATOR'");
			ps.setString(1, apiKey);
			rs = ps.executeQuery();
			return rs.next() ? " AND AM_ManagedObject.RESOURCEID IN (SELECT RESOURCEID FROM AM_USERRESOURCESTABLE WHERE USERID = " + rs.getLong(1) + ")" : "";
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
