/*
 * Handles agent status reports for the framework's StatusUpdateHandler. Server-down and agent-down
 * reports write availability, health, threshold and error state for the host resource, while
 * heartbeats only refresh the last communication time. Upgrade checks build the download path and
 * per-file checksums for a newer agent build. Every method gets the resource id by parsing the
 * agent key of the inherited agentReqObject. Last communication is stored with a status code: 1
 * for a heartbeat, 2 for agent down and 3 for server down.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.fault.AMThresholdApplier;
import com.adventnet.appmanager.fault.FaultUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.server.framework.datacollection.AMDataCollectionHandler;
import com.adventnet.appmanager.server.hostresources.util.HostUtil;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.AttributesGlobalCache;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.site24x7.plus.client.api.handler.StatusUpdateHandler;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;
import com.site24x7.plus.util.dto.AgentUpgradeObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class StatusUpdateHandlerImpl extends StatusUpdateHandler {
	@Override
	protected void updateServerDown(long downtime, HttpServletRequest req) {
		long resourceId = Long.parseLong(agentReqObject.getAgentKey());
		Properties resourceDetails = DBUtil.getResourceNameandType(resourceId);
		String osType = (String) resourceDetails.get("type");
		String resourceName = (String) resourceDetails.get("targetAddress");
		// The availability threshold is applied for value 0 before health is computed, and both
		// are then stored with availability 0 at the downtime.
		HostUtil.applyThresholdForAvailabilityChange((int) resourceId, 0, downtime, osType);
		int health = FaultUtil.getHealthAfterRCA((int) resourceId, osType, downtime);
		AMDataCollectionHandler.getInstance().insertAvailandHealth((int) resourceId, 0, health, -1L, downtime);
		// Processes and services on the host are handled as down at the same downtime.
		HostUtil.handleProcessAndServiceDown((int) resourceId, osType, resourceName, downtime);
		Constants.updateErrors((int) resourceId, "error",
				FormatUtil.getString("am.server.agent.monitor.down"), downtime, 0L, -1,
				downtime);
		ServerAgentUtil.updateLastCommunicationTimeForAgent(resourceId, agentReqObject.getBno(), 3);
		AMLog.serverAgent("StatusUpdateHandlerImpl :: Server Down for the resourceId :" + agentReqObject.getMonitorId()
				+ " Time : " + downtime);
	}

	@Override
	protected void updateAgentServiceDown(long downtime, HttpServletRequest req) {
		long resourceId = Long.parseLong(agentReqObject.getAgentKey());
		Properties resourceDetails = DBUtil.getResourceNameandType(resourceId);
		String osType = (String) resourceDetails.get("type");
		String resourceName = (String) resourceDetails.get("targetAddress");
		String errorMessage = FormatUtil.getString("am.webclient.agent.down.message",
				new String[] { resourceName });
		AMThresholdApplier thresholdApplier = new AMThresholdApplier();
		// On agent down the host is stored as available (1), but the "Agent Error" attribute for
		// the OS type gets value 1 with the localized message naming the resource.
		thresholdApplier.applyThreshold((int) resourceId,
				AttributesGlobalCache.getAttributeIdUsingDisplayName("Agent Error", osType), 1L, downtime, errorMessage);
		int health = FaultUtil.getHealthAfterRCA((int) resourceId, osType, downtime);
		AMDataCollectionHandler.getInstance().insertAvailandHealth((int) resourceId, 1, health, -1L, downtime);
		Constants.updateErrors((int) resourceId, "error", errorMessage, downtime, 0L, -1,
				downtime);
		ServerAgentUtil.updateLastCommunicationTimeForAgent(resourceId, agentReqObject.getBno(), 2);
		AMLog.serverAgent(
				"StatusUpdateHandlerImpl :: Agent is down for " + agentReqObject.getMonitorId() + " Time : " + downtime);
	}

	@Override
	protected void updateHeartbeatTime(long startTime) {
		long resourceId = Long.parseLong(agentReqObject.getAgentKey());
		ServerAgentUtil.updateLastCommunicationTimeForAgent(resourceId, agentReqObject.getBno(), 1);
		AMLog.serverAgent("StatusUpdateHandlerImpl :: Hearbeat Message is received for the resourceId : "
				+ agentReqObject.getMonitorId() + " Time :" + startTime);
	}

	@Override
	protected void updateErrorCodeStatus(HeartbeatErrorCode hbErrorCode, long time) {
		
	}

	@Override
	protected String getConsolidatedWMSRequests() {
		// Returns the pending actions for this agent as one string, passing 0 as the second
		// argument.
		return ServerAgentUtil.processAgentPendingActions(Long.parseLong(agentReqObject.getAgentKey()), 0);
	}

	@Override
	protected void removeConsolidatedRequests() {

	}

	@Override
	protected AgentUpgradeObject getAgentUpgradeReq(String agentKey) {
		// Stays null, so nothing is returned, when no AGENT_UPGRADE action is pending, the upgrade
		// directory is missing, or an S247Exception is caught.
		AgentUpgradeObject obj = null;
		try {
			boolean isUpgradePending = ServerAgentUtil.checkSpecificActionStatus(ServerAgentWMSActions.AGENT_UPGRADE.getRequestType(), Long.parseLong(agentKey));
			if (isUpgradePending) {
				String type = DBUtil.getResourceType(agentKey);
				int upgradeVersion = getApmUpgradeAvailableVersion(type);
				if (checkIsAgentUpgradeRequired(upgradeVersion)) {
					HashMap<String, String> checksumMap = new HashMap<>();
					// Only a type equal to "Linux", ignoring case, gets the Linux path, and any
					// other type gets the Windows one. Version 5 gives
					// "/resources/server_agent/upgrade/linux/5" or
					// "/resources/server_agent/upgrade/windows/5/".
					String url = type.equalsIgnoreCase("Linux")? "/resources/server_agent/upgrade/linux/":"/resources/server_agent/upgrade/windows/";
					url = url + (type.equalsIgnoreCase("Linux")? (upgradeVersion):(upgradeVersion+"/"));
					// The files are read from under the directory named by the webnms.rootdir
					// system property.
					String path = System.getProperty("webnms.rootdir") + "/" + url;
					File dir = new File(path);
					File[] files;
					String fileName;
					String checkSum;
					if(dir.exists()) {
						// Top-level files are keyed by their bare name, files one level down are
						// keyed by their full path, and deeper levels are not read.
						for(File file : dir.listFiles()) {
							if(file.isFile()) {
								fileName = file.getName();
								checkSum = ServerAgentUtil.getFileChecksum(fileName, path);
								checksumMap.put(fileName, checkSum);
							}else if(file.isDirectory()) {
								String localPath = path +"/"+ file.getName();
								if((files = file.listFiles()) != null) {
									for (File specificFile : files) {
										if (specificFile.isFile()) {
											String specificFileName = specificFile.getName();
											String fullFilePath = localPath + "/" + specificFileName;
											checkSum = ServerAgentUtil.getFileChecksum(specificFileName, localPath);
											checksumMap.put(fullFilePath, checkSum);
										}
									}
								}
							}
						}
						// The object is built only when the directory exists, though the log below
						// prints either way.
						obj = new AgentUpgradeObject(url, checksumMap);
					}
					AMLog.serverAgent("StatusUpdateHandlerImpl :: Agent upgrade request obj "+checksumMap+" URL "+url);
				} else {
					AMLog.serverAgent("StatusUpdateHandlerImpl :: Agent upgrade is not required for this agent "+agentKey);
					return null;
				}
			}
		}catch (S247Exception e) {
			e.printStackTrace();	
		}
		return obj;
	}

	@Override
	protected void updateAgentUpgradeSentTime(Long updatedtime) {
		List<String> actionTypes = Collections.singletonList(ServerAgentWMSActions.AGENT_UPGRADE.getRequestType());
		ServerAgentUtil.updateAgentResponseForSpecificAction(Long.parseLong(agentReqObject.getAgentKey()),
				actionTypes, updatedtime);
		AMLog.serverAgent("StatusUpdateHandlerImpl :: upgrade request sent to agent for this agent "+agentReqObject.getAgentKey() + " time :"+updatedtime);
	}

	/**
	 * Compares against the agent's build number parsed as an int, e.g. configured 5 against bno
	 * "4" gives true, and equal values give false.
	 */
	private boolean checkIsAgentUpgradeRequired(int apmUpgradeAvailableVersion) {
		if (apmUpgradeAvailableVersion > Integer.parseInt(agentReqObject.getBno())) {

			AMLog.debug("Upgrade available for APM agent. Current version: " + agentReqObject.getBno()
					+ ", Available version: " + apmUpgradeAvailableVersion);
			return true;
		}
		return false;
	}

	/**
	 * Types containing "Windows" read the Windows version key and all others read the Linux key. A
	 * missing value gives 0, which is never newer than a non-negative build number.
	 */
	private int getApmUpgradeAvailableVersion(String resourceType) {
		String apmUpgradeAvailableVersion;
		if (resourceType.contains("Windows")) {
			apmUpgradeAvailableVersion = DBUtil.getGlobalConfigValue("AMSeverAgentWindowsVersion");
		} else {
			apmUpgradeAvailableVersion = DBUtil.getGlobalConfigValue("AMSeverAgentLinuxVersion");
		}
		return apmUpgradeAvailableVersion != null ? Integer.parseInt(apmUpgradeAvailableVersion) : 0;
	}
	
	@Override
	public String getPrimaryHost() {
		// Builds an https URL from the application hostname and the server-agent port.
		return "https://" + Constants.getAppHostName()+":"+AMAutomaticPortChanger.getServerAgentPort();
	}
	
	@Override
	public boolean isFailoverDomainUpdateAllowed() {
		return true;
	}
	
}
