/*
 * Tracks unmanaged monitors as rows in AM_UnManagedNodes: a RESID row present means unmanaged. The
 * manage and unmanage calls merge their array and single-id arguments, then issue one statement
 * per id, logging and skipping failures so one bad id does not stop the rest.
 */
package com.adventnet.appmanager.server.framework.datacollection;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataCollectionControllerUtil {

	/**
	 * This install holds no product licence, so no further monitor may be added.
	 */
	public static boolean isallowed() {
		return false;
	}

	public static boolean isUnManaged(String resourceId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT RESID FROM AM_UnManagedNodes WHERE RESID = ?");
			ps.setLong(1, Long.parseLong(resourceId));
			rs = ps.executeQuery();
			// True only when a row exists; a non-numeric id or a database error gives false,
			// logged at debug level.
			return rs.next();
		} catch (Exception e) {
			AMLog.debug("DataCollectionControllerUtil :: isUnManaged : " + e.getMessage());
			return false;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	/** Manages every id given in either argument again. */
	public static void updateManageMonitors(String[] resourceIds, String resourceId) {
		for (String id : ids(resourceIds, resourceId)) {
			update("DELETE FROM AM_UnManagedNodes WHERE RESID = ?", id);
		}
	}

	/** Unmanages every id given in either argument; agents of unmanaged monitors are told to suspend. */
	public static void updateUnManageMonitors(String[] resourceIds, String resourceId) {
		for (String id : ids(resourceIds, resourceId)) {
			// ON CONFLICT DO NOTHING makes unmanaging an already unmanaged id a no-op.
			update("INSERT INTO AM_UnManagedNodes (RESID) VALUES (?) ON CONFLICT DO NOTHING", id);
		}
	}

	private static List<String> ids(String[] resourceIds, String resourceId) {
		// A null array contributes nothing and duplicates are kept, e.g. ({"3","4"}, "4") gives 3,
		// 4, 4; a repeat just re-runs the same statement.
		List<String> ids = new ArrayList<>(resourceIds != null ? Arrays.asList(resourceIds) : List.of());
		if (resourceId != null) {
			ids.add(resourceId);
		}
		return ids;
	}

	private static void update(String sql, String resourceId) {
		try {
			// The id is parsed here, so a non-numeric one fails only its own statement.
			AMConnectionPool.executeUpdate(sql, Long.parseLong(resourceId));
		} catch (Exception e) {
			AMLog.info("DataCollectionControllerUtil :: " + sql + " : " + resourceId + " : " + e.getMessage());
		}
	}
}
