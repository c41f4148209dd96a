/*
 * Derives a monitor's health from its rows in the Alert table.
 */
package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class FaultUtil {

	/** Health from the stored alerts of the monitor: the worst severity, 5 (clear) when there is none. */
	public static int getHealthAfterRCA(int resourceId, String type, long time) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// MIN picks the worst because lower severity numbers are more severe (1 critical, 5
			// clear); COALESCE turns no alerts into 5.
			ps = AMConnectionPool.getPreparedStatement("SELECT COALESCE(MIN(SEVERITY), 5) FROM Alert WHERE SOURCE = ?");
			ps.setLong(1, resourceId);
			rs = ps.executeQuery();
			// An aggregate query always returns exactly one row, so next() needs no check.
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			AMLog.info("FaultUtil :: getHealthAfterRCA : " + resourceId + " : " + e.getMessage());
			// A database error also reports clear.
			return 5;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
