/*
 * JDBC reads of what the agents reported. getRows is the one query path: it binds the parameters,
 * copies each row into an Object array, and closes the statement. Every other method builds on it.
 * The entity lookups all filter APM_APP_ENTITIES by application and KIND and differ only in which
 * column becomes the key. Application info comes from a left join, so an application without
 * instances still appears.
 */
package com.calvodex.apminsight.server.db;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what the APM Insight agents reported: applications and instances (AM_ManagedObject,
 * apm_instances) and the transactions, database operations, exceptions, components and
 * application parameters of each application (APM_APP_ENTITIES, KIND names the list).
 */
public class APMInsightDBUtil {

	/**
	 * Runs the statement with the values as parameters (a Long[] as a bigint array); rows as
	 * arrays of column values.
	 */
	public static List<Object[]> getRows(String sql, Object... values) throws SQLException {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql);
		ResultSet rs = null;
		try {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters count from 1. A Long[] becomes an SQL bigint array, for use with
				// = ANY(?) or unnest(?); other values are bound as given.
				ps.setObject(i + 1, values[i] instanceof Long[] ? ps.getConnection().createArrayOf("bigint", (Long[]) values[i]) : values[i]);
			}
			List<Object[]> rows = new ArrayList<>();
			// execute is false for inserts, updates and deletes, which return an empty list, so
			// this method also runs writes.
			if (ps.execute()) {
				rs = ps.getResultSet();
				while (rs.next()) {
					Object[] row = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						// Row slots count from 0 and columns from 1.
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	public static Long getAppIdForInsId(Long insId) throws SQLException {
		List<Object[]> rows = getRows("select APPLICATIONID from apm_instances where RESOURCEID=?", insId);
		// Null when the instance has no row.
		return rows.isEmpty() ? null : (Long) rows.get(0)[0];
	}

	public static Long[] getInstanceIdsForAppId(Long appId) {
		try {
			// A SQLException gives an empty array, the same as an application with no instances.
			return getRows("select RESOURCEID from apm_instances where APPLICATIONID=?", appId).stream().map(row -> (Long) row[0]).toArray(Long[]::new);
		} catch (SQLException e) {
			return new Long[0];
		}
	}

	/**
	 * Name to id of the application's transactions of that type, or id to name when nameVsId is false.
	 */
	public static Map getAllTransactionsByApp(Long appId, TransactionType type, boolean nameVsId) throws SQLException {
		// KIND is matched against the enum name, HTTP or BGT.
		return getEntities(appId, type.name(), nameVsId);
	}

	public static Map getAllDBOperationsByApp(Long appId, String mapName) throws SQLException {
		return getEntities(appId, mapName, true);
	}

	public static Map getAllExceptionsByApp(Long appId, String mapName) throws SQLException {
		return getEntities(appId, mapName, true);
	}

	public static Map getComponentsInfoByApp(Long appId, String mapName) throws SQLException {
		// Unlike the other lookups, components map ENTITYID to NAME.
		return getEntities(appId, mapName, false);
	}

	public static Map getAllAppParametersByApp(Long appId, String mapName) throws SQLException {
		return getEntities(appId, mapName, true);
	}

	private static Map<Object, Object> getEntities(Long appId, String kind, boolean nameVsId) throws SQLException {
		Map<Object, Object> entities = new HashMap<>();
		for (Object[] row : getRows("select NAME, ENTITYID from APM_APP_ENTITIES where APPLICATIONID=? and KIND=?", appId, kind)) {
			// With nameVsId true each NAME maps to its ENTITYID, otherwise the reverse; for a
			// duplicate key the last row wins.
			entities.put(row[nameVsId ? 0 : 1], row[nameVsId ? 1 : 0]);
		}
		return entities;
	}

	public static InstanceInfo getInstanceInfoForInsId(long insId) throws SQLException {
		List<Object[]> rows = getRows("select TYPE, AGENTVERSION, SERVICEVERSION from apm_instances where RESOURCEID=?", insId);
		// A null AGENTVERSION reads as 0, and a null SERVICEVERSION becomes "0.0" in InstanceInfo.
		return rows.isEmpty() ? null : new InstanceInfo((String) rows.get(0)[0], rows.get(0)[1] == null ? 0 : ((Number) rows.get(0)[1]).floatValue(), (String) rows.get(0)[2]);
	}

	public static Map<Long, ApplicationInfo> getAllApplicationInfo() throws SQLException {
		// A null id matches every application through the coalesce in getApplications.
		return getApplications(null);
	}

	public static ApplicationInfo getApplicationInfo(Long appId) throws SQLException {
		// Null when no application has that id.
		return getApplications(appId).get(appId);
	}

	/**
	 * The applications (one, or all when appId is null) with the host of each of their instances.
	 */
	private static Map<Long, ApplicationInfo> getApplications(Long appId) throws SQLException {
		Map<Long, ApplicationInfo> applications = new LinkedHashMap<>();
		// coalesce(?, mo.RESOURCEID) matches every row when appId is null. The left join gives one
		// row per instance, or one row with null instance columns. Ordering by id keeps the
		// LinkedHashMap ascending.
		for (Object[] row : getRows("select mo.RESOURCEID, mo.DISPLAYNAME, i.RESOURCEID, i.HOSTNAME from AM_ManagedObject mo left join apm_instances i on i.APPLICATIONID = mo.RESOURCEID where mo.TYPE = ? and mo.RESOURCEID = coalesce(?, mo.RESOURCEID) order by mo.RESOURCEID", ResourceType.APPLICATION.getName(), appId)) {
			// The first row of an application creates its ApplicationInfo, and later rows only add
			// instances.
			ApplicationInfo info = applications.computeIfAbsent((Long) row[0], id -> new ApplicationInfo(id, (String) row[1]));
			// Skips the null instance columns the left join gives an application without
			// instances.
			if (row[2] != null) {
				info.addInstance((Long) row[2], (String) row[3]);
			}
		}
		return applications;
	}
}
