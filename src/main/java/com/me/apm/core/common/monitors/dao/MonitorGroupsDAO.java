package com.me.apm.core.common.monitors.dao;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.site24x7.api.constants.APMToSite24x7Mapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MonitorGroupsDAO {
	/**
	 * The alerts of the monitors under the groups, through nested groups, whose resource group is one of
	 * the categories or whose type is one of the monitor types, at the given severities, changed within
	 * [start, end], or at any time when the current status is included.
	 */
	private static final String MG_ALERTS = "WITH RECURSIVE MG(RESOURCEID) AS (SELECT CHILDID FROM AM_PARENTCHILDMAPPER WHERE PARENTID = ANY(?) UNION SELECT p.CHILDID FROM AM_PARENTCHILDMAPPER p JOIN MG ON p.PARENTID = MG.RESOURCEID) SELECT %s FROM MG JOIN AM_ManagedObject mo ON mo.RESOURCEID = MG.RESOURCEID LEFT JOIN AM_ManagedResourceType rt ON rt.RESOURCETYPE = mo.TYPE JOIN Alert a ON a.SOURCE = mo.RESOURCEID WHERE (rt.RESOURCEGROUP = ANY(?) OR mo.TYPE = ANY(?)) AND a.SEVERITY = ANY(?) AND (a.MODTIME BETWEEN ? AND ? OR ?) %s";

	private static PreparedStatement prepare(String select, String suffix, List<Long> haIds, List<String> categories, List<String> monitorTypes, List<Integer> severities, long startTime, long endTime, boolean includeCurrentStatus) throws SQLException {
		Connection con = AMConnectionPool.getConnection();
		PreparedStatement ps = con.prepareStatement(String.format(MG_ALERTS, select, suffix));
		ps.setArray(1, con.createArrayOf("bigint", haIds.toArray()));
		ps.setArray(2, con.createArrayOf("varchar", categories.toArray()));
		ps.setArray(3, con.createArrayOf("varchar", monitorTypes.toArray()));
		ps.setArray(4, con.createArrayOf("integer", severities.toArray()));
		ps.setLong(5, startTime);
		ps.setLong(6, endTime);
		ps.setBoolean(7, includeCurrentStatus);
		return ps;
	}

	/** One entry per monitor with alerts (name, id, type, events), the latest first. */
	public static List<Map<String, Object>> getEventsForMG(List<Long> haIds, List<String> categories, List<String> monitorTypes, long startTime, long endTime, List<Integer> severities, boolean includeCurrentStatus) throws Exception {
		Map<Long, Map<String, Object>> monitors = new LinkedHashMap<>();
		PreparedStatement ps = prepare("mo.RESOURCEID, mo.DISPLAYNAME, mo.TYPE, a.ENTITY, a.CATEGORY, a.SEVERITY, a.MMESSAGE, a.MODTIME", "ORDER BY a.MODTIME DESC", haIds, categories, monitorTypes, severities, startTime, endTime, includeCurrentStatus);
		ResultSet rs = ps.executeQuery();
		try {
			while (rs.next()) {
				Map<String, Object> monitor = monitors.get(rs.getLong("RESOURCEID"));
				if (monitor == null) {
					monitor = new HashMap<>();
					monitor.put("name", rs.getString("DISPLAYNAME"));
					monitor.put("id", rs.getLong("RESOURCEID"));
					monitor.put("type", rs.getString("TYPE"));
					monitor.put("events", new ArrayList<Map<String, Object>>());
					monitors.put(rs.getLong("RESOURCEID"), monitor);
				}
				Map<String, Object> event = new HashMap<>();
				event.put("entity", rs.getString("ENTITY"));
				event.put("attribute", rs.getString("CATEGORY"));
				event.put("severity", rs.getInt("SEVERITY"));
				event.put("message", rs.getString("MMESSAGE"));
				event.put("time", rs.getLong("MODTIME"));
				((List<Map<String, Object>>) monitor.get("events")).add(event);
			}
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return new ArrayList<>(monitors.values());
	}

	/**
	 * Critical (1) and clear (5) alert counts of each requested category but TXN and KTXN, by monitor type
	 * if countByType, else under the category itself. Monitors matched by one of the monitor types count
	 * under that type's category. Every requested category is present, with zero counts on failure.
	 */
	public Map<String, Map<Integer, Map<String, Integer>>> getEventsCountForMG(List<Long> haIds, List<String> categories, long startTime, long endTime, boolean includeCurrentStatus, List<String> monitorTypes, boolean countByType) {
		Map<String, Map<Integer, Map<String, Integer>>> counts = new HashMap<>();
		for (String category : categories) {
			if (!"TXN".equals(category) && !"KTXN".equals(category)) {
				counts.put(category, new HashMap<>(Map.of(1, new HashMap<>(), 5, new HashMap<>())));
			}
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare("rt.RESOURCEGROUP, mo.TYPE, a.SEVERITY, COUNT(*) AS EVENTS", "GROUP BY rt.RESOURCEGROUP, mo.TYPE, a.SEVERITY", haIds, categories, monitorTypes, List.of(1, 5), startTime, endTime, includeCurrentStatus);
			rs = ps.executeQuery();
			while (rs.next()) {
				String type = rs.getString("TYPE");
				String category = monitorTypes.contains(type) ? APMToSite24x7Mapper.TYPE_TO_CATEGORY_MAPPING.get(type) : rs.getString("RESOURCEGROUP");
				if (counts.containsKey(category)) {
					counts.get(category).get(rs.getInt("SEVERITY")).merge(countByType ? type : category, rs.getInt("EVENTS"), Integer::sum);
				}
			}
		} catch (Exception e) {
			AMLog.debug("MonitorGroupsDAO :: getEventsCountForMG : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return counts;
	}
}
