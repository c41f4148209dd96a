/*
 * Looks up, in one query, which monitor groups (parents of type HAI) directly contain each of a
 * set of resources, and groups the rows by resource id.
 */
package com.adventnet.appmanager.server.template;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorGroupUtil {

	/**
	 * The monitor groups directly holding each resource: resource id to a list of {haid, name}.
	 */
	public static Map<String, List<Map<String, Object>>> getMGsOfResource(Object[] resourceIds) throws Exception {
		Map<String, List<Map<String, Object>>> groups = new HashMap<>();
		// ANY(?) matches a SQL array parameter, so the whole id set is sent as one bigint array
		// instead of a variable-length IN list.
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT p.CHILDID, p.PARENTID, mo.DISPLAYNAME FROM AM_PARENTCHILDMAPPER p JOIN AM_ManagedObject mo ON mo.RESOURCEID = p.PARENTID WHERE mo.TYPE = 'HAI' AND p.CHILDID = ANY(?)");
		ResultSet rs = null;
		try {
			Long[] ids = new Long[resourceIds.length];
			for (int i = 0; i < ids.length; i++) {
				// Ids are converted through toString, so strings and numbers both work; a
				// non-numeric id throws before the query runs, and the statement is still closed
				// in finally.
				ids[i] = Long.valueOf(resourceIds[i].toString());
			}
			ps.setArray(1, ps.getConnection().createArrayOf("bigint", ids));
			rs = ps.executeQuery();
			while (rs.next()) {
				Map<String, Object> group = new HashMap<>();
				group.put("haid", rs.getLong(2));
				group.put("name", rs.getString(3));
				// Keys are the child ids as strings; a resource in no group is absent from the map
				// rather than mapped to an empty list.
				groups.computeIfAbsent(rs.getString(1), id -> new ArrayList<>()).add(group);
			}
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return groups;
	}
}
