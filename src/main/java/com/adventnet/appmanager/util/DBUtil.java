package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBUtil {

	public static String getGlobalConfigValue(String name) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			AMLog.debug("DBUtil :: getGlobalConfigValue : " + e.getMessage());
			return null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	/** User name to user id (as a String), read from AM_USERS on each lookup. */
	public static final Map<String, String> username_userid_mapping = new AbstractMap<String, String>() {
		@Override
		public String get(Object userName) {
			return firstOf("SELECT CAST(USERID AS VARCHAR) FROM AM_USERS WHERE USERNAME = ?", userName);
		}

		@Override
		public Set<Entry<String, String>> entrySet() {
			return Collections.emptySet();
		}
	};

	private static String firstOf(String sql, Object param) {
		List<String> values = valuesOf(sql, param);
		return values.isEmpty() ? null : values.get(0);
	}

	/** The first column of every row of a query; empty when it fails. */
	public static ArrayList<String> valuesOf(String sql, Object... params) {
		ArrayList<String> values = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		} catch (Exception e) {
			AMLog.debug("DBUtil :: valuesOf : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return values;
	}

	public static boolean getGlobalConfigValueasBoolean(String name) {
		return Boolean.parseBoolean(getGlobalConfigValue(name));
	}

	/** False for a child object: mapped under a parent while its type is not a monitor type. */
	public static boolean isParentMonitor(int resourceId) {
		return valuesOf("SELECT pc.CHILDID FROM AM_PARENTCHILDMAPPER pc INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = pc.CHILDID LEFT JOIN AM_ManagedResourceType mr ON mr.RESOURCETYPE = mo.TYPE WHERE pc.CHILDID = ? AND mr.RESOURCETYPE IS NULL", (long) resourceId).isEmpty();
	}

	/** The parent of a child object, or the id itself when it has none. */
	public static Integer getParentIdForChildMo(int childId) {
		String parentId = firstOf("SELECT PARENTID FROM AM_PARENTCHILDMAPPER WHERE CHILDID = ?", (long) childId);
		return parentId == null ? childId : Integer.valueOf(parentId);
	}

	public static String getDisplaynameforResourceID(String resourceId) {
		return firstOf("SELECT DISPLAYNAME FROM AM_ManagedObject WHERE RESOURCEID = ?", Long.parseLong(resourceId));
	}

	public static List<Long> getResourceIdsForDisplayNames(List<String> displayNames) {
		List<Long> ids = new ArrayList<>();
		for (String id : valuesOf("SELECT RESOURCEID FROM AM_ManagedObject WHERE DISPLAYNAME = ANY (?)", (Object) displayNames.toArray(new String[0]))) {
			ids.add(Long.parseLong(id));
		}
		return ids;
	}

	/** The monitor types among the children of a resource, which are not listed as its objects. */
	public static List<String> getChildMonitorTypes(Long resourceId) {
		return valuesOf("SELECT DISTINCT mo.TYPE FROM AM_PARENTCHILDMAPPER pc INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = pc.CHILDID INNER JOIN AM_ManagedResourceType mr ON mr.RESOURCETYPE = mo.TYPE WHERE pc.PARENTID = ?", resourceId);
	}
}
