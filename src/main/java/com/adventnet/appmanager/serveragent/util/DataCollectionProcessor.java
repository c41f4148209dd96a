/*
 * Processes one raw agent upload, identified by resource and collection time, that
 * ServerAgentUtil.insertAgentRawData stored earlier. It reads the JSON, writes the two metric
 * tables, updates availability for current data and finally marks the raw row processed.
 */
package com.adventnet.appmanager.serveragent.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.fault.FaultUtil;
import com.adventnet.appmanager.server.framework.datacollection.AMDataCollectionHandler;
import com.adventnet.appmanager.server.hostresources.util.HostUtil;
import com.adventnet.appmanager.util.DBUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

/**
 * Turns a stored data file {"CPUUTIL", "PHYMEMUTIL", "DISKUTIL"} (percentages, -1 when absent) into
 * the host's CPU/memory and disk rows. New data also marks the host up and moves its last
 * collection time; old data only fills in the rows.
 */
public class DataCollectionProcessor {
	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	private static final DataCollectionProcessor INSTANCE = new DataCollectionProcessor();

	public static DataCollectionProcessor getInstance() {
		return INSTANCE;
	}

	public void processData(long resourceId, long collectionTime, boolean isOldData) throws Exception {
		JSONObject data;
		try (PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT JSON_DATA FROM AM_SERVER_AGENT_RAWDATA WHERE RESOURCEID = ? AND COLLECTIONTIME = ?")) {
			ps.setLong(1, resourceId);
			ps.setLong(2, collectionTime);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					// No stored row means nothing is written and nothing is marked processed.
					return;
				}
				data = new JSONObject(rs.getString(1));
			}
		}
		// optLong truncates fractions (42.7 becomes 42); DO NOTHING keeps the first values if the
		// same time is processed again.
		AMConnectionPool.executeUpdate("INSERT INTO HostCpuMemDataCollected (RESOURCEID, COLLECTIONTIME, CPUUTIL, PHYMEMUTIL) VALUES (?, ?, ?, ?) ON CONFLICT DO NOTHING",
				resourceId, collectionTime, data.optLong("CPUUTIL", -1), data.optLong("PHYMEMUTIL", -1));
		AMConnectionPool.executeUpdate("INSERT INTO HostDiskUtilDataCollected (RESOURCEID, COLLECTIONTIME, DISKUTIL) VALUES (?, ?, ?) ON CONFLICT DO NOTHING",
				resourceId, collectionTime, data.optLong("DISKUTIL", -1));
		// Old data is back-filled without touching availability or the last collection time, which
		// would otherwise move backwards.
		if (!isOldData) {
			String type = DBUtil.getResourceType(String.valueOf(resourceId));
			// Availability 1 makes HostUtil pass 0 to the threshold applier, clearing any down
			// alert.
			HostUtil.applyThresholdForAvailabilityChange((int) resourceId, 1, collectionTime, type);
			AMDataCollectionHandler.getInstance().insertAvailandHealth((int) resourceId, 1, FaultUtil.getHealthAfterRCA((int) resourceId, type, collectionTime), -1L, collectionTime);
			AMConnectionPool.executeUpdate("UPDATE AM_ManagedObjectData SET LASTDC = ? WHERE RESID = ?", collectionTime, resourceId);
		}
		// Marked last, so if an earlier step throws the row stays unprocessed; re-uploading the
		// same time resets it to 0.
		AMConnectionPool.executeUpdate("UPDATE AM_SERVER_AGENT_RAWDATA SET PROCESSED = 1 WHERE RESOURCEID = ? AND COLLECTIONTIME = ?", resourceId, collectionTime);
	}
}
