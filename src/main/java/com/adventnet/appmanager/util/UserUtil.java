package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UserUtil {

	public static final String DEFAULT_PROFILE_IMAGE_PATH = "/images/icon_user_default.png";

	public static Map<Long, String> getAllUserImagePath() {
		Map<Long, String> images = new HashMap<>();
		ResultSet rs = null;
		try {
			rs = AMConnectionPool.executeQueryStmt("SELECT USERID, IMAGEPATH FROM AM_USERS WHERE IMAGEPATH IS NOT NULL");
			while (rs.next()) {
				images.put(rs.getLong(1), rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return images;
	}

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
