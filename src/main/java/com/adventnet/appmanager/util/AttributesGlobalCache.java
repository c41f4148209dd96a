package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import com.adventnet.appmanager.logging.AMLog;

public class AttributesGlobalCache {

	public static boolean isReportsEnabled(long attributeId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT REPORTS_ENABLED FROM AM_ATTRIBUTES WHERE ATTRIBUTEID = ?");
			ps.setLong(1, attributeId);
			rs = ps.executeQuery();
			return rs.next() && rs.getInt(1) == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	/** The attribute of a resource type with this display name (AM_ATTRIBUTES), -1 when there is none. */
	public static int getAttributeIdUsingDisplayName(String displayName, String resourceType) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT ATTRIBUTEID FROM AM_ATTRIBUTES WHERE DISPLAYNAME = ? AND RESOURCETYPE = ?");
			ps.setString(1, displayName);
			ps.setString(2, resourceType);
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		} catch (Exception e) {
			AMLog.info("AttributesGlobalCache :: getAttributeIdUsingDisplayName : " + displayName + " : " + e.getMessage());
			return -1;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
