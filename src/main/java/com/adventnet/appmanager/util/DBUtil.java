package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBUtil {

	public static String getGlobalConfigValue(String name) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			AMLog.debug("DBUtil :: getGlobalConfigValue : " + e.getMessage());
			return null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	public static boolean getGlobalConfigValueasBoolean(String name) {
		return "true".equalsIgnoreCase(getGlobalConfigValue(name));
	}

	/** The number of monitors of the type; the second argument is not used here. */
	public static String getArgsTableMonitorsCount(String type, String condition) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT COUNT(*) FROM AM_ManagedObject WHERE TYPE = ?");
		ps.setString(1, type);
		ResultSet rs = ps.executeQuery();
		try {
			rs.next();
			return rs.getString(1);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
