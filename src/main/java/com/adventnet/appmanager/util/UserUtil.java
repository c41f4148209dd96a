package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UserUtil {

	/**
	 * Operators get the operator actions when either operator flag allows managing.
	 */
	public static boolean checkOperatorPermission() {
		return DBUtil.getGlobalConfigValueasBoolean("allowOperatorManage") || DBUtil.getGlobalConfigValueasBoolean("allowOperatorUnmanageAndReset");
	}

	public static String getAPIKeyForUser(String userName) throws SQLException {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT APIKEY FROM AM_USERS WHERE USERNAME = ?");
		ResultSet rs = null;
		try {
			ps.setString(1, userName);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
