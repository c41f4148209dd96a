/*
 * Database lookups over AM_GLOBALCONFIG, AM_ManagedObject, AM_USERS and AM_PARENTCHILDMAPPER. Most
 * readers go through valuesOf. It binds parameters in order and returns the first column of each
 * row as a String, and it turns any error into a debug log and a shorter or empty list; firstOf
 * takes the first of those values or null. A null or empty answer from these helpers can therefore
 * mean either no row or a failed query. The writers and a few readers use AMConnectionPool
 * directly and let SQLException reach the caller.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class DBUtil {

	public static String getGlobalConfigValue(String name) {
		// null when the name is absent.
		return firstOf("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME = ?", name);
	}

	/** The number of monitors of the type; the second argument is not used here. */
	public static String getArgsTableMonitorsCount(String type, String condition) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT COUNT(*) FROM AM_ManagedObject WHERE TYPE = ?");
		ps.setString(1, type);
		ResultSet rs = ps.executeQuery();
		try {
			rs.next();
			// getString runs before the finally block closes rs and ps.
			return rs.getString(1);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	public static void insertOrUpdateGlobalConfigValue(String name, String value) throws SQLException {
		// PostgreSQL upsert: it needs a unique constraint on NAME and replaces the value of an
		// existing name.
		AMConnectionPool.executeUpdate("INSERT INTO AM_GLOBALCONFIG (NAME, VALUE) VALUES (?, ?) ON CONFLICT (NAME) DO UPDATE SET VALUE = EXCLUDED.VALUE", name, value);
	}

	public static void updateGlobalConfigValue(String name, String value) throws SQLException {
		// A name with no row stays absent, and no error is raised.
		AMConnectionPool.executeUpdate("UPDATE AM_GLOBALCONFIG SET VALUE = ? WHERE NAME = ?", value, name);
	}

	/**
	 * Ids of the monitors of the given types; an empty or null CSV of ids leaves the ids unfiltered.
	 */
	public static Long[] getResourceIdForType(String[] types, String resourceIdsCsv) throws SQLException {
		boolean all = resourceIdsCsv == null || resourceIdsCsv.trim().isEmpty();
		// When all is true the OR skips the id filter, yet the third parameter must still be
		// bound, so it gets an empty array. Types {"A"} with "5, 7" give the type-A ids among 5
		// and 7, in ascending order.
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID FROM AM_ManagedObject WHERE TYPE = ANY(?) AND (? OR RESOURCEID = ANY(?)) ORDER BY RESOURCEID");
		ResultSet rs = null;
		try {
			ps.setArray(1, ps.getConnection().createArrayOf("varchar", types));
			ps.setBoolean(2, all);
			// Each piece is trimmed and parsed, so "5,,7" or a non-number throws
			// NumberFormatException.
			ps.setArray(3, ps.getConnection().createArrayOf("bigint", all ? new Long[0] : Arrays.stream(resourceIdsCsv.split(",")).map(id -> Long.valueOf(id.trim())).toArray()));
			rs = ps.executeQuery();
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids.toArray(new Long[0]);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	public static String getUserIDForAPIKey(String apiKey) {
		Properties user = getUser("APIKEY", apiKey);
		return user == null ? null : user.getProperty("USERID");
	}

	/**
	 * column is placed into the SQL text, so it must be an AM_USERS column name; only value is
	 * bound.
	 */
	static Properties getUser(String column, String value) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT USERID, USERNAME, ROLE, APIKEY FROM AM_USERS WHERE " + column + " = ?");
			ps.setString(1, value);
			rs = ps.executeQuery();
			// Only the first matching row is read.
			if (!rs.next()) {
				return null;
			}
			Properties user = new Properties();
			for (String name : new String[]{"USERID", "USERNAME", "ROLE", "APIKEY"}) {
				// Null columns are skipped because Properties, a Hashtable, rejects null values.
				if (rs.getString(name) != null) {
					user.setProperty(name, rs.getString(name));
				}
			}
			return user;
		} catch (SQLException e) {
			AMLog.debug("DBUtil :: getUser : " + e.getMessage());
			return null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	/**
	 * Never returns null; the Properties is empty when no user matches.
	 */
	public static Properties getUserInfo(String userName) {
		Properties userInfo = new Properties();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT USERID, USERNAME, ROLE, APIKEY FROM AM_USERS WHERE USERNAME = ?");
			ps.setString(1, userName);
			rs = ps.executeQuery();
			if (rs.next()) {
				userInfo.setProperty("USERID", rs.getString(1));
				userInfo.setProperty("USERNAME", rs.getString(2));
				userInfo.setProperty("ROLE", rs.getString(3));
				if (rs.getString(4) != null) {
					userInfo.setProperty("APIKEY", rs.getString(4));
				}
			}
		} catch (Exception e) {
			AMLog.debug("DBUtil :: getUserInfo : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return userInfo;
	}

	public static String getUserRole(String userName, Properties userInfo) {
		// A given userInfo avoids the lookup; ROLE is null for an unknown user.
		return (userInfo != null ? userInfo : getUserInfo(userName)).getProperty("ROLE");
	}

	/** AM_ManagedObject.TYPE of the monitor, or null. */
	public static String getResourceType(String resourceId) {
		// A non-numeric id throws NumberFormatException.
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
					// targetAddress carries RESOURCENAME.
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
		String lastDc = firstOf("SELECT LASTDC FROM AM_ManagedObjectData WHERE RESID = ?", (long) resourceId);
		// A null LASTDC or no row gives 0; the int is widened so it binds as a long.
		return lastDc == null ? 0L : Long.parseLong(lastDc);
	}

	/** User name to user id (as a String), read from AM_USERS on each lookup. */
	public static final Map<String, String> username_userid_mapping = new AbstractMap<String, String>() {
		@Override
		public String get(Object userName) {
			// null for an unknown user.
			return firstOf("SELECT CAST(USERID AS VARCHAR) FROM AM_USERS WHERE USERNAME = ?", userName);
		}

		@Override
		public Set<Entry<String, String>> entrySet() {
			return Collections.emptySet();
		}
	};

	public static String firstOf(String sql, Object param) {
		List<String> values = valuesOf(sql, param);
		return values.isEmpty() ? null : values.get(0);
	}

	public static ArrayList<String> valuesOf(String sql, Object... params) {
		ArrayList<String> values = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(sql);
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based, so params[0] fills the first ?.
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		} catch (Exception e) {
			// Rows read before an error stay in the returned list.
			AMLog.debug("DBUtil :: valuesOf : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return values;
	}

	public static boolean getGlobalConfigValueasBoolean(String name) {
		// Only "true", in any case, gives true; a missing name gives false.
		return Boolean.parseBoolean(getGlobalConfigValue(name));
	}

	/** False for a child object: mapped under a parent while its type is not a monitor type. */
	public static boolean isParentMonitor(int resourceId) {
		// The query finds the id only as a child whose type has no AM_ManagedResourceType row. An
		// empty result means true, including for an id with no parent.
		return valuesOf("SELECT pc.CHILDID FROM AM_PARENTCHILDMAPPER pc INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = pc.CHILDID LEFT JOIN AM_ManagedResourceType mr ON mr.RESOURCETYPE = mo.TYPE WHERE pc.CHILDID = ? AND mr.RESOURCETYPE IS NULL", (long) resourceId).isEmpty();
	}

	/** The parent of a child object, or the id itself when it has none. */
	public static Integer getParentIdForChildMo(int childId) {
		String parentId = firstOf("SELECT PARENTID FROM AM_PARENTCHILDMAPPER WHERE CHILDID = ?", (long) childId);
		// With several parents, the first row returned is used.
		return parentId == null ? childId : Integer.valueOf(parentId);
	}

	public static String getDisplaynameforResourceID(String resourceId) {
		return firstOf("SELECT DISPLAYNAME FROM AM_ManagedObject WHERE RESOURCEID = ?", Long.parseLong(resourceId));
	}

	public static List<Long> getResourceIdsForDisplayNames(List<String> displayNames) {
		List<Long> ids = new ArrayList<>();
		// The cast makes the array a single bound parameter instead of spreading it as varargs; an
		// empty list matches nothing.
		for (String id : valuesOf("SELECT RESOURCEID FROM AM_ManagedObject WHERE DISPLAYNAME = ANY (?)", (Object) displayNames.toArray(new String[0]))) {
			ids.add(Long.parseLong(id));
		}
		return ids;
	}

	/** The monitor types among the children of a resource, which are not listed as its objects. */
	public static List<String> getChildMonitorTypes(Long resourceId) {
		// The inner join to AM_ManagedResourceType keeps only children of registered types, and
		// DISTINCT lists each type once.
		return valuesOf("SELECT DISTINCT mo.TYPE FROM AM_PARENTCHILDMAPPER pc INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = pc.CHILDID INNER JOIN AM_ManagedResourceType mr ON mr.RESOURCETYPE = mo.TYPE WHERE pc.PARENTID = ?", resourceId);
	}
}
