package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class Constants {

	public static String EMAIL_ADDRESS = EnterpriseUtil.getAMServerProperties().getProperty("am.mail.from", "apm@localhost");

	private static final List<String> RESTRICTED_ROLES = Arrays.asList("OPERATOR", "USERS", "DELEGATEDADMIN");

	/**
	 * The key APM Insight agents present; without the setting am.apminsight.key one is made for this run.
	 */
	public static String getInsightKey() {
		return EnterpriseUtil.getAMServerProperties().computeIfAbsent("am.apminsight.key", name -> AMSecurityUtil.generateRBMKey()).toString();
	}

	public static Vector<Long> getUserResourceID(String userId) {
		Vector<Long> ids = new Vector<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID FROM AM_USERRESOURCESTABLE WHERE USERID = ?");
			ps.setLong(1, Long.parseLong(userId));
			rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			AMLog.debug("Constants :: getUserResourceID : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return ids;
	}

	/**
	 * Users whose view is limited to the resources assigned to them.
	 */
	public static boolean isPrivilegedUserV3API(String userName, String role) {
		return RESTRICTED_ROLES.contains(role);
	}

	public static boolean isPrivilegedUserFromAPIKey(String apiKey) {
		Properties user = DBUtil.getUser("APIKEY", apiKey);
		return user != null && isPrivilegedUserV3API(user.getProperty("USERNAME"), user.getProperty("ROLE"));
	}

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
