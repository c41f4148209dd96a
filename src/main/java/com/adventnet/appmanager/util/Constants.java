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

public class Constants {

	public static boolean isPrivilegedUser(HttpServletRequest request) {
		return request.isUserInRole("DELEGATEDADMIN") || request.isUserInRole("OPERATOR");
	}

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
		AMConnectionPool.executeUpdate("INSERT INTO AM_GLOBALCONFIG (NAME, VALUE) VALUES ('AMServerAgentSecretKey', ?) ON CONFLICT DO NOTHING", UUID.randomUUID().toString().replace("-", ""));
		return DBUtil.getGlobalConfigValue("AMServerAgentSecretKey");
	}

	/** The monitors counted against the licence: all but monitor groups. */
	public static int getNoofMonitors_withoutnatives() throws SQLException {
		ResultSet rs = AMConnectionPool.executeQueryStmt("SELECT COUNT(*) FROM AM_ManagedObject WHERE TYPE <> 'HAI'");
		rs.next();
		int count = rs.getInt(1);
		AMConnectionPool.closeResultSet(rs);
		return count;
	}

	/** Keeps the monitor's current data collection message (a resource key or text). */
	public static void updateErrors(int resourceId, String severity, String message, long time, long nextPollTime, int errorCode, long modTime) {
		try {
			AMConnectionPool.executeUpdate("INSERT INTO AM_RESOURCE_ERRORS (RESOURCEID, SEVERITY, MESSAGE, ERRORTIME, NEXTPOLL, ERRORCODE) VALUES (?, ?, ?, ?, ?, ?) "
					+ "ON CONFLICT (RESOURCEID) DO UPDATE SET SEVERITY = EXCLUDED.SEVERITY, MESSAGE = EXCLUDED.MESSAGE, ERRORTIME = EXCLUDED.ERRORTIME, NEXTPOLL = EXCLUDED.NEXTPOLL, ERRORCODE = EXCLUDED.ERRORCODE",
					(long) resourceId, severity, FormatUtil.getString(message), time, nextPollTime, errorCode);
		} catch (Exception e) {
			AMLog.info("Constants :: updateErrors : " + resourceId + " : " + e.getMessage());
		}
	}

	public static String getWebServerPort() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.webserver.port");
	}

	public static String getUserAPIkey(String userName) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT APIKEY FROM AM_USERS WHERE USERNAME = ?");
			ps.setString(1, userName);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
