package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class Constants {

	public static final Map<String, String> resGrpMap = new HashMap<>(Map.of("SYS", FormatUtil.getString("Servers"), "DBS", FormatUtil.getString("Databases")));

	public enum SAM_BUNDLE_CATEGORIES {
		OPMPLUS_IS
	}

	/** The monitors counted against the licence: every managed object except monitor groups. */
	public static int getNoofMonitors_withoutnatives() throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT COUNT(*) FROM AM_ManagedObject WHERE TYPE <> 'HAI'");
		ResultSet rs = ps.executeQuery();
		try {
			rs.next();
			return rs.getInt(1);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
