/*
 * Each doAction call serializes the captured inventory object with Gson and upserts it, so only
 * the most recent inventory per resource is kept. The constructor just captures the host info and
 * inventory for that later write.
 */
package com.adventnet.appmanager.server.agent.types;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.serveragent.factory.ServerAgentInterface;
import com.adventnet.appmanager.serveragent.model.InventoryData;
import com.adventnet.appmanager.serveragent.model.MonitorHostInfo;

import com.google.gson.Gson;

/**
 * Stores the inventory of a host (AM_HOST_INVENTORY, as JSON) at its collection time.
 */
public class LinuxResourceMonitor implements ServerAgentInterface {
	private final MonitorHostInfo serverInfo;
	private final InventoryData inventory;

	public LinuxResourceMonitor(MonitorHostInfo serverInfo, InventoryData inventory, int pollCount) {
		this.serverInfo = serverInfo;
		this.inventory = inventory;
	}

	@Override
	public void doAction() {
		try {
			// ON CONFLICT replaces the earlier row for the resource; the collection time arrives
			// as a string and is parsed to long, so a non-numeric value fails this step.
			AMConnectionPool.executeUpdate("INSERT INTO AM_HOST_INVENTORY (RESOURCEID, COLLECTIONTIME, INVENTORY) VALUES (?, ?, ?) ON CONFLICT (RESOURCEID) DO UPDATE SET COLLECTIONTIME = EXCLUDED.COLLECTIONTIME, INVENTORY = EXCLUDED.INVENTORY",
					serverInfo.getResourceId(), Long.parseLong(serverInfo.getCollectionTime()), new Gson().toJson(inventory));
		} catch (Exception e) {
			// Failures, including that parse error, are logged with their stack trace and not
			// rethrown, so the caller carries on.
			AMLog.serverAgentErr(getClass().getSimpleName() + " :: inventory of " + serverInfo.getResourceName(), e);
		}
	}
}
