package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AttributesGlobalCache {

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
