/*
 * Hands each thread a lazily opened JDBC connection that later calls on the same thread reuse, and
 * every statement helper draws from it. Query helpers leave closing to the caller, who should pair
 * closeResultSet with executeQueryStmt and closeResultSetandPrepStmt with prepared statements. The
 * two update helpers that take SQL text close their own statements.
 */
package com.adventnet.appmanager.db;

import com.adventnet.appmanager.util.EnterpriseUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * One connection per thread on the database named in conf/AMServer.properties. Callers close
 * statements and result sets; the connection stays with its thread.
 */
public class AMConnectionPool {
	/**
	 * Per-thread slot, so two threads never share a Connection; the slot is only overwritten when
	 * its connection is closed.
	 */
	private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();

	public static Connection getConnection() throws SQLException {
		Connection con = CONNECTION.get();
		// A closed connection is replaced on next use; the URL, user and password are read from
		// the server properties each time.
		if (con == null || con.isClosed()) {
			Properties props = EnterpriseUtil.getAMServerProperties();
			con = DriverManager.getConnection(props.getProperty("am.db.url"), props.getProperty("am.db.user"), props.getProperty("am.db.password"));
			CONNECTION.set(con);
		}
		return con;
	}

	public static PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(sql);
	}

	public static ResultSet executeQuery(PreparedStatement ps) throws SQLException {
		return ps.executeQuery();
	}

	public static ResultSet executeQueryStmt(String sql) throws SQLException {
		return getConnection().createStatement().executeQuery(sql);
	}

	public static int executeUpdateStmt(PreparedStatement ps) throws SQLException {
		return ps.executeUpdate();
	}

	public static int executeUpdateStmt(String sql) throws SQLException {
		try (Statement stmt = getConnection().createStatement()) {
			return stmt.executeUpdate(sql);
		}
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			Statement stmt = rs.getStatement();
			rs.close();
			// A plain Statement from executeQueryStmt has no other handle, so it is closed here; a
			// PreparedStatement is left for closePreparedStatement because the caller may still
			// reuse it.
			if (stmt != null && !(stmt instanceof PreparedStatement)) {
				stmt.close();
			}
		} catch (SQLException e) {
		}
	}

	public static void closePreparedStatement(PreparedStatement ps) {
		closeStatement(ps);
	}

	public static void closeStatement(Statement stmt) {
		// Close failures are swallowed so cleanup in a finally block does not replace the
		// exception already in flight.
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
		}
	}

	public static void closeResultSetandPrepStmt(ResultSet rs, PreparedStatement ps) {
		closeResultSet(rs);
		closePreparedStatement(ps);
	}

	public static int executeUpdate(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = getPreparedStatement(sql)) {
			// Arguments bind in order to placeholders 1..n through setObject, so the Java type of
			// each argument decides the SQL type it is sent as.
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	public static void closeStatement(ResultSet rs) {
		closeResultSet(rs);
	}
}
