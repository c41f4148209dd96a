package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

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

	public static void insertOrUpdateGlobalConfigValue(String name, String value) throws SQLException {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_GLOBALCONFIG (NAME, VALUE) VALUES (?, ?) ON CONFLICT (NAME) DO UPDATE SET VALUE = EXCLUDED.VALUE");
		try {
			ps.setString(1, name);
			ps.setString(2, value);
			ps.executeUpdate();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	public static void updateGlobalConfigValue(String name, String value) throws SQLException {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("UPDATE AM_GLOBALCONFIG SET VALUE = ? WHERE NAME = ?");
		try {
			ps.setString(1, value);
			ps.setString(2, name);
			ps.executeUpdate();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	/**
	 * Ids of the monitors of the given types; an empty or null CSV of ids leaves the ids unfiltered.
	 */
	public static Long[] getResourceIdForType(String[] types, String resourceIdsCsv) throws SQLException {
		boolean all = resourceIdsCsv == null || resourceIdsCsv.trim().isEmpty();
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID FROM AM_ManagedObject WHERE TYPE = ANY(?) AND (? OR RESOURCEID = ANY(?)) ORDER BY RESOURCEID");
		ResultSet rs = null;
		try {
			ps.setArray(1, ps.getConnection().createArrayOf("varchar", types));
			ps.setBoolean(2, all);
			ps.setArray(3, ps.getConnection().createArrayOf("bigint", all ? new Long[0] : Arrays.stream(resourceIdsCsv.split(",")).map(id -> Long.valueOf(id.trim())).toArray()));
			rs = ps.executeQuery();
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids.toArray(new Long[0]);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	public static String getUserIDForAPIKey(String apiKey) {
		Properties user = getUser("APIKEY", apiKey);
		return user == null ? null : user.getProperty("USERID");
	}

	public static Properties getUserInfo(String userName) {
		return getUser("USERNAME", userName);
	}

	static Properties getUser(String column, String value) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT USERID, USERNAME, ROLE, APIKEY FROM AM_USERS WHERE " + column + " = ?");
			ps.setString(1, value);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			Properties user = new Properties();
			for (String name : new String[]{"USERID", "USERNAME", "ROLE", "APIKEY"}) {
				if (rs.getString(name) != null) {
					user.setProperty(name, rs.getString(name));
				}
			}
			return user;
		} catch (SQLException e) {
			AMLog.debug("DBUtil :: getUser : " + e.getMessage());
			return null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
