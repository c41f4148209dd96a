package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
}
