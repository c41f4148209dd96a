/*
 * A single shared instance upserts one row per monitor, so each call overwrites the previous
 * availability and health.
 */
package com.adventnet.appmanager.server.framework.datacollection;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/**
 * Keeps the current availability (0 down, 1 up) and health (1 critical, 4 warning, 5 clear) of
 * each monitor in AM_ManagedObjectData.
 */
public class AMDataCollectionHandler {
	private static final AMDataCollectionHandler INSTANCE = new AMDataCollectionHandler();

	public static AMDataCollectionHandler getInstance() {
		return INSTANCE;
	}

	public void insertAvailandHealth(int resourceId, int availability, int health, long previousTime, long time) {
		try {
			// MODTIME takes the new time. Errors are logged at INFO and swallowed, so a failed
			// write leaves the old values in place.
			AMConnectionPool.executeUpdate("INSERT INTO AM_ManagedObjectData (RESID, AVAILABILITY, HEALTH, MODTIME) VALUES (?, ?, ?, ?) ON CONFLICT (RESID) DO UPDATE SET AVAILABILITY = EXCLUDED.AVAILABILITY, HEALTH = EXCLUDED.HEALTH, MODTIME = EXCLUDED.MODTIME",
					(long) resourceId, availability, health, time);
		} catch (Exception e) {
			AMLog.info("AMDataCollectionHandler :: insertAvailandHealth : " + resourceId + " : " + e.getMessage());
		}
	}
}
