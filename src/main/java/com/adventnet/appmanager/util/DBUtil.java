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

	/** AM_ManagedObject.TYPE of the monitor, or null. */
	public static String getResourceType(String resourceId) {
		return getResourceNameandType(Long.parseLong(resourceId)).getProperty("type");
	}

	/** "type" and "targetAddress" (the host name) of the monitor; empty when it does not exist. */
	public static Properties getResourceNameandType(long resourceId) {
		Properties props = new Properties();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT TYPE, RESOURCENAME FROM AM_ManagedObject WHERE RESOURCEID = ?");
			ps.setLong(1, resourceId);
			rs = ps.executeQuery();
			if (rs.next()) {
				if (rs.getString(1) != null) {
					props.setProperty("type", rs.getString(1));
				}
				if (rs.getString(2) != null) {
					props.setProperty("targetAddress", rs.getString(2));
				}
			}
		} catch (Exception e) {
			AMLog.debug("DBUtil :: getResourceNameandType : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return props;
	}

	/** Time of the monitor's last data collection in ms, 0 before the first. */
	public static Long getMonitorLastDataCollectionTime(int resourceId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT LASTDC FROM AM_ManagedObjectData WHERE RESID = ?");
			ps.setLong(1, resourceId);
			rs = ps.executeQuery();
			return rs.next() ? rs.getLong(1) : 0L;
		} catch (Exception e) {
			AMLog.debug("DBUtil :: getMonitorLastDataCollectionTime : " + e.getMessage());
			return 0L;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
