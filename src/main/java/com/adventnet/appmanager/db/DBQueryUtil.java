/*
 * SQL fragment helpers that adapt paging and top-N clauses either to SQL Server or to the
 * LIMIT/OFFSET form, chosen by the JDBC URL prefix, plus a bulk lookup of monitor names and types
 * by resource id.
 */
package com.adventnet.appmanager.db;

import com.adventnet.appmanager.util.EnterpriseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DBQueryUtil {

	public static String getInPreparedStmt(int n) {
		// Builds n comma-joined placeholders, e.g. n = 3 gives " IN (?,?,?) ".
		return " IN (" + String.join(",", Collections.nCopies(n, "?")) + ") ";
	}

	public static boolean isMssql() {
		// A missing URL defaults to empty, so this and isPgsql both return false.
		return EnterpriseUtil.getAMServerProperties().getProperty("am.db.url", "").startsWith("jdbc:sqlserver:");
	}

	public static Map getMonitorsDetailsforSYSMonitors(List resids) {
		Map<Long, Map<String, String>> toReturn = new LinkedHashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE FROM AM_ManagedObject WHERE RESOURCEID" + getInPreparedStmt(resids.size()));
			for (int i = 0; i < resids.size(); i++) {
				long resid = Long.parseLong(String.valueOf(resids.get(i)));
				ps.setLong(i + 1, resid);
				// Keys are put first with null so the result keeps the order of resids; a repeated
				// id keeps its first position.
				toReturn.put(resid, null);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				Map<String, String> details = new HashMap<>();
				details.put("resourceid", rs.getString(1));
				details.put("resourcename", rs.getString(2));
				details.put("displayname", rs.getString(3));
				details.put("type", rs.getString(4));
				toReturn.put(rs.getLong(1), details);
			}
			// Drops ids that have no AM_ManagedObject row.
			toReturn.values().removeIf(Objects::isNull);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a non-numeric id, yields an empty map rather than a partial
			// one.
			toReturn.clear();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return toReturn;
	}

	public static boolean isPgsql() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.db.url", "").startsWith("jdbc:postgresql");
	}

	/** Appends the page to a query that has its ORDER BY; a negative count means all rows. */
	public static String addLimit(String query, int start, int count, String column, boolean flag) {
		if (isMssql()) {
			// For start 20 and count 10 this appends " OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY";
			// the form below gives " LIMIT 10 OFFSET 20", and count -1 gives " LIMIT ALL OFFSET
			// 20".
			return query + " OFFSET " + start + " ROWS" + (count < 0 ? "" : " FETCH NEXT " + count + " ROWS ONLY");
		}
		return query + " LIMIT " + (count < 0 ? "ALL" : count) + " OFFSET " + start;
	}

	public static String getTopNValues(String query, int count) {
		// The case-insensitive, start-anchored replace needs the query to begin with SELECT:
		// "select a from t" with count 5 becomes "SELECT TOP 5 a from t".
		return isMssql() ? query.replaceFirst("(?i)^SELECT", "SELECT TOP " + count) : query + " LIMIT " + count;
	}
}
