/*
 * Reads the weekday start and end hours of a business period from AM_BUSINESSHOURS into a table
 * keyed "<day>_StHour" and "<day>_EndHour".
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class SegmentReportUtil {

	public static Hashtable getBusinessRule(String businessPeriod) {
		Hashtable<String, Integer> rule = new Hashtable<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT WEEKDAY, STARTHOUR, ENDHOUR FROM AM_BUSINESSHOURS WHERE PERIOD = ?");
			ps.setString(1, businessPeriod);
			rs = ps.executeQuery();
			while (rs.next()) {
				// On the first row all seven days 0 to 6 are preset to 25, an hour no day has, so
				// days without a row stay marked; a period with no rows returns an empty table.
				if (rule.isEmpty()) {
					for (int day = 0; day < 7; day++) {
						rule.put(day + "_StHour", 25);
						rule.put(day + "_EndHour", 25);
					}
				}
				// Example: a row (2, 9, 18) sets 2_StHour to 9 and 2_EndHour to 18; a later row
				// for the same day overwrites it.
				rule.put(rs.getInt(1) + "_StHour", rs.getInt(2));
				rule.put(rs.getInt(1) + "_EndHour", rs.getInt(3));
			}
		} catch (Exception e) {
			// A query failure is only printed, and the table built so far is returned.
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return rule;
	}
}
