/*
 * Receives a hardware and OS inventory report from a server agent and hands it to a Linux or
 * Windows resource monitor. processInventoryData parses the agent key as the resource id and drops
 * the request if agent monitoring is off for it. Otherwise it records the communication time with
 * the reported path, loads the host's monitor info and stamps it with the report's collection
 * time. setInventoryData copies the report into the inv field, which must be filled before
 * getDataCollectionObject runs because both monitor types are built with it.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.agent.types.LinuxResourceMonitor;
import com.adventnet.appmanager.server.agent.types.WindowsResourceMonitor;
import com.adventnet.appmanager.serveragent.factory.ServerAgentInterface;
import com.adventnet.appmanager.serveragent.model.InventoryData;
import com.adventnet.appmanager.serveragent.model.MonitorHostInfo;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.site24x7.plus.client.api.handler.InventoryReceiverHandler;

import org.json.JSONObject;

public class InventoryReceiverImpl extends InventoryReceiverHandler {

    /**
     * Holds the copy of the latest report; it stays null until setInventoryData runs, and each
     * call replaces it.
     */
    private InventoryData inv = null;

    public InventoryReceiverImpl() {
    }

    @Override
    public void processInventoryData() {

        AMLog.serverAgentInfo("InventoryReceiverImpl :: " +  inventoryInput.toString());
        long resourceId = Long.parseLong( agentReqObject.getAgentKey());

        // Checked before any update, so a stopped agent gets no communication time recorded and no
        // monitor is run.
        boolean isAgent = ServerAgentUtil.isAgent(String.valueOf(resourceId));
        if (!isAgent) {
            AMLog.serverAgent("Skipping this request since agent monitoring has been stopped for this resourceId : " + resourceId);
            return;
        }

        ServerAgentUtil.updateLastCommunicationTimeForAgent(resourceId,  agentReqObject.getBno(), 1,
                inventoryInput.getPath());
        MonitorHostInfo serverInfo = ServerAgentUtil.getMonitorInfo(resourceId);
        serverInfo.setCollectionTime(String.valueOf( inventoryInput.getCollectionTime()));
        // Must come before the next line, which passes inv to the chosen monitor.
        setInventoryData();
        getDataCollectionObject(serverInfo.getResourceType(), serverInfo).doAction();
    }

    private ServerAgentInterface getDataCollectionObject(String agentType, MonitorHostInfo serverInfo) {
        // Only an exact, case-insensitive match of Linux picks the Linux monitor. Any type
        // containing windows in any case, such as Windows 2019, picks the Windows monitor. Both
        // monitors receive the constant 1 as their third argument.
        if ("Linux".equalsIgnoreCase(agentType)) {
            return new LinuxResourceMonitor(serverInfo, inv, 1);
        } else if (agentType.toLowerCase().contains("windows")) {
            return new WindowsResourceMonitor(serverInfo, inv, 1);
        }
        return null;
    }

    private void setInventoryData() {

        // A fresh object is made on each call, so no field from an earlier report carries over.
        // The getter spelled getKernalVersion feeds setKernelVersion.
        inv = new InventoryData();
        inv.setHostName(inventoryInput.getHostName());
        inv.setFqdn(inventoryInput.getFqdn());
        inv.setKernelVersion( inventoryInput.getKernalVersion());
        inv.setTimeZone( inventoryInput.getTimeZone());
        inv.setIpaddress( inventoryInput.getIpaddress());
        inv.setCpuCores( inventoryInput.getCpuCores());
        inv.setRamSize( inventoryInput.getRamSize());
        inv.setRamsizeMb( inventoryInput.getRamsizeMb());
        inv.setCpuProcessor( inventoryInput.getCpuProcessor());
        inv.setDomainName( inventoryInput.getDomainName());
        inv.setOsArch( inventoryInput.getOsArch());
        inv.setOsName( inventoryInput.getOsName());
        inv.setOsVersion( inventoryInput.getOsVersion());
        inv.setSerialNo( inventoryInput.getSerialNo());
        inv.setBiosVendor( inventoryInput.getBiosVendor());
        inv.setModel( inventoryInput.getModel());
        inv.setBiosVersion( inventoryInput.getBiosVersion());
        inv.setManufacturer( inventoryInput.getManufacturer());
        inv.setBootTime( inventoryInput.getBootTime());
        inv.setNicc( inventoryInput.getNicc());
        inv.setDpc( inventoryInput.getDpc());
        inv.setDns_ip( inventoryInput.getDns_ip());
        inv.setPath( inventoryInput.getPath());
        inv.setUser( inventoryInput.getUser());
          inv.setServerRoles(inventoryInput.getServerRoles());
    }

    @Override
    public void logJSONDataForDebugging(JSONObject data) {
        // Logs the given JSON together with the agent key, so each logged payload can be traced to
        // its resource.
        AMLog.serverAgentInfo("InventoryReceiverImpl :: JSON Data : " +  data.toString() + " for this resourceId " + agentReqObject.getAgentKey());
    }

}
