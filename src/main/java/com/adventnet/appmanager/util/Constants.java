/*
 * Static settings and lookups shared across the server: values from EnterpriseUtil's server
 * properties, user role checks, agent keys, the licence count of monitors and the per-monitor
 * error record. Each is read on its call, except the fields set at class load.
 */
package com.adventnet.appmanager.util;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.UUID;
import org.apache.commons.lang3.time.FastDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Constants {

	/**
	 * Read once at class load, so a later change to am.mail.from is not seen by this field.
	 */
	public static String EMAIL_ADDRESS = EnterpriseUtil.getAMServerProperties().getProperty("am.mail.from", "apm@localhost");

	private static final List<String> RESTRICTED_ROLES = Arrays.asList("DELEGATEDADMIN", "OPERATOR");

	/**
	 * The key APM Insight agents present; without the setting am.apminsight.key one is made for this run.
	 */
	public static String getInsightKey() {
		// computeIfAbsent stores the generated 32-hex-character key in the returned Properties;
		// toString is needed because its values are typed Object.
		return EnterpriseUtil.getAMServerProperties().computeIfAbsent("am.apminsight.key", name -> AMSecurityUtil.generateRBMKey()).toString();
	}

	public static Vector<Long> getUserResourceID(String userId) {
		Vector<Long> ids = new Vector<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID FROM AM_USERRESOURCESTABLE WHERE USERID = ?");
			// A non-numeric userId throws NumberFormatException to the caller; an SQLException is
			// only logged and yields the ids read so far.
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
		// Only the role decides, case-sensitively: "OPERATOR" gives true and "ADMIN" gives false;
		// userName is not read.
		return RESTRICTED_ROLES.contains(role);
	}

	public static boolean isPrivilegedUserFromAPIKey(String apiKey) {
		Properties user = DBUtil.getUser("APIKEY", apiKey);
		// No user for the key, or a lookup error, gives false.
		return user != null && isPrivilegedUserV3API(user.getProperty("USERNAME"), user.getProperty("ROLE"));
	}

	public static boolean isPrivilegedUser(HttpServletRequest request) {
		// Checks the same two roles as RESTRICTED_ROLES, but through the container's roles for the
		// logged-in user.
		return request.isUserInRole("DELEGATEDADMIN") || request.isUserInRole("OPERATOR");
	}

	/**
	 * FastDateFormat is thread-safe, so one shared instance serves every caller.
	 */
	public static final Format DB_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static String getAppHostName() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.host.name");
	}

	/** The key agents must present, from setting am.serveragent.key; without it every agent is refused. */
	public static String getServerAgentKey() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.serveragent.key");
	}

	/** The server's secret sent to agents, made once and kept in global config AMServerAgentSecretKey. */
	public static String getServerAgentSecretKey() throws SQLException {
		// When the name already exists under a unique constraint, the insert is skipped and the
		// fresh candidate is discarded, so the value read back stays the one first stored.
		AMConnectionPool.executeUpdate("INSERT INTO AM_GLOBALCONFIG (NAME, VALUE) VALUES ('AMServerAgentSecretKey', ?) ON CONFLICT DO NOTHING", UUID.randomUUID().toString().replace("-", ""));
		return DBUtil.getGlobalConfigValue("AMServerAgentSecretKey");
	}

	/** The monitors counted against the licence: all but monitor groups. */
	public static int getNoofMonitors_withoutnatives() throws SQLException {
		ResultSet rs = AMConnectionPool.executeQueryStmt("SELECT COUNT(*) FROM AM_ManagedObject WHERE TYPE <> 'HAI'");
		// COUNT(*) always yields one row, so next() is not tested.
		rs.next();
		int count = rs.getInt(1);
		AMConnectionPool.closeResultSet(rs);
		return count;
	}

	/** Keeps the monitor's current data collection message (a resource key or text). */
	public static void updateErrors(int resourceId, String severity, String message, long time, long nextPollTime, int errorCode, long modTime) {
		try {
			// One row per monitor: a later call overwrites severity, message, times and code.
			// message is resolved through FormatUtil.getString before storing, and modTime is not
			// used.
			AMConnectionPool.executeUpdate("INSERT INTO AM_RESOURCE_ERRORS (RESOURCEID, SEVERITY, MESSAGE, ERRORTIME, NEXTPOLL, ERRORCODE) VALUES (?, ?, ?, ?, ?, ?) "
					+ "ON CONFLICT (RESOURCEID) DO UPDATE SET SEVERITY = EXCLUDED.SEVERITY, MESSAGE = EXCLUDED.MESSAGE, ERRORTIME = EXCLUDED.ERRORTIME, NEXTPOLL = EXCLUDED.NEXTPOLL, ERRORCODE = EXCLUDED.ERRORCODE",
					(long) resourceId, severity, FormatUtil.getString(message), time, nextPollTime, errorCode);
		} catch (Exception e) {
			// Failures are logged, not thrown to the caller.
			AMLog.info("Constants :: updateErrors : " + resourceId + " : " + e.getMessage());
		}
	}

	public static String getWebServerPort() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.webserver.port");
	}

	public static String getUserAPIkey(String userName) throws SQLException {
		return UserUtil.getAPIKeyForUser(userName);
	}

	/**
	 * Labels are resolved once at class load and copied into a HashMap, so entries can be added
	 * later.
	 */
	public static final Map<String, String> resGrpMap = new HashMap<>(Map.of("SYS", FormatUtil.getString("Servers"), "DBS", FormatUtil.getString("Databases")));

	public enum SAM_BUNDLE_CATEGORIES {
		OPMPLUS_IS
	}
}
