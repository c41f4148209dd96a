package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Constants {

	public static String getServerAgentKey() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.serveragent.key");
	}

	public static String getWebServerPort() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.webserver.port");
	}

	public static String getAppHostName() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.host.name");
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
