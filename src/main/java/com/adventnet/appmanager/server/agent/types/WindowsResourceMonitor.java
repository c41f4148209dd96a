package com.adventnet.appmanager.server.agent.types;

import com.adventnet.appmanager.serveragent.model.InventoryData;
import com.adventnet.appmanager.serveragent.model.MonitorHostInfo;

/**
 * Stores the inventory of a Windows host, as LinuxResourceMonitor does.
 */
public class WindowsResourceMonitor extends LinuxResourceMonitor {

	public WindowsResourceMonitor(MonitorHostInfo serverInfo, InventoryData inventory, int pollCount) {
		super(serverInfo, inventory, pollCount);
	}
}
