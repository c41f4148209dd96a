package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

	public static Properties getUserInfo(String userName) {
		Properties userInfo = new Properties();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT USERID, USERNAME, ROLE, APIKEY FROM AM_USERS WHERE USERNAME = ?");
			ps.setString(1, userName);
			rs = ps.executeQuery();
			if (rs.next()) {
				userInfo.setProperty("USERID", rs.getString(1));
				userInfo.setProperty("USERNAME", rs.getString(2));
				userInfo.setProperty("ROLE", rs.getString(3));
				if (rs.getString(4) != null) {
					userInfo.setProperty("APIKEY", rs.getString(4));
				}
			}
		} catch (Exception e) {
			AMLog.debug("DBUtil :: getUserInfo : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return userInfo;
	}

	public static String getUserRole(String userName, Properties userInfo) {
		return (userInfo != null ? userInfo : getUserInfo(userName)).getProperty("ROLE");
	}
}
