/*
 * Handles agent registration by either creating a server monitor or reusing one that already
 * exists, and fills in the MonitorConfig sent back to the agent. addMonitor runs host discovery,
 * records the agent's info and writes an audit entry. isMonitorAdded looks up a monitor by host
 * name and IP, then refreshes the agent, adds missing agent info, or tries to convert an agentless
 * monitor into an agent monitor. Both methods store the RaInput in a field that insertAgentInfo
 * reads, so that field must be set before any insert. OS type strings that contain "Windows" are
 * mapped to a server type through ServerAgentUtil.OS_TYPE_MAP.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.discovery.HostDiscoveryHandler;
import com.adventnet.appmanager.server.framework.FreeEditionDetails;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.serveragent.model.AgentInfo;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.me.apm.server.audit.AuditUtil;
import com.site24x7.plus.client.api.handler.RegisterAgentHandler;
import com.site24x7.plus.client.util.dto.RaInput;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class ServerAgentServicesImpl extends RegisterAgentHandler {
	
	/**
	 * Holds the input of the most recent registration call on this instance, and insertAgentInfo
	 * reads its host name, IP, OS type and version.
	 */
	private RaInput raInput = null;

	@Override
	public Long addMonitor(RaInput raInput, MonitorConfig monConfig) throws Exception {
		Long resourceId = null;
		String hostName = raInput.getHostname();
		String hostIp = raInput.getIpAddress();
		String osType = raInput.getOsType();
		AMLog.serverAgent("Calling addMonitor process for hostname: " + hostName + ", IP: " + hostIp + ", OS type: " + osType);
		try {
			// On the admin server nothing is registered and null is returned, so the agent gets no
			// monitor id.
			if(EnterpriseUtil.isAdminServer) {
				AMLog.serverAgent("Agent is communicating with the admin server. Change the server IP and port to connect with the managed server.");
				return null;
			}
			// This must be set before insertAgentInfo runs, because that method reads this field
			// rather than a parameter.
			this.raInput = raInput;
			String type = getServerTypeForCorrespondingOsType(osType);
			Properties hostProps = new Properties();
			hostProps.put("HostName", hostName);
			hostProps.put("HOST_IP", hostIp);
			Properties dcProps = new Properties();
			dcProps.setProperty("os", type);
			dcProps.setProperty("givenhost", hostName);
			HostDiscoveryHandler hd = new HostDiscoveryHandler();
			boolean result = hd.discoverHostFromAgent(hostProps, dcProps, type);
			if (result) {
				// Discovery reports the new id through dcProps under "resourceId"; a successful
				// discovery without that key still returns null.
				if(dcProps.get("resourceId") != null) {
					resourceId = Long.parseLong(dcProps.get("resourceId").toString());
					AMLog.serverAgent("ServerAgentServicesImpl :: Server Monitor has been added successfully :: resourceId: " + resourceId);
					// Agent info is inserted first so getAgentInfo can read it back, and the
					// configuration can then copy its session and secret keys.
					insertAgentInfo(resourceId);
					AgentInfo agentInfo = ServerAgentUtil.getAgentInfo(resourceId, true, agentReqObject.getSessionKey());		
					setMonitorConfiguration(monConfig, String.valueOf(resourceId),true, agentInfo);
					addAuditChangesForServerAgent(agentInfo);
				}
			} else {
				AMLog.serverAgent("ServerAgentServicesImpl :: Server Monitor addition failed :: result: " + result);
			}
		} catch (Exception e) {
			// Exceptions are logged, not rethrown, and the method returns whatever resourceId was
			// assigned before the failure.
			AMLog.serverAgent("An error occurred in the agent registration for this hostname " + raInput.getHostname() + " message : " + e.getMessage());
		}
		return resourceId;
	}

	@Override
	public Long isMonitorAdded(RaInput raInput, MonitorConfig monConfig) throws Exception {
		Long result = null;
		this.raInput = raInput;
		try {
			result = ServerAgentUtil.isMonitorAdded(raInput.getHostname(), raInput.getIpAddress());

			// Null or a non-positive id means no monitor matched, and the method returns null.
			if (result != null && result > 0) {
				boolean isAgent = ServerAgentUtil.isAgent(result.toString());
				if (isAgent) {
					AgentInfo agent = ServerAgentUtil.getAgentInfo(result, true, agentReqObject.getSessionKey());
					// A known agent only gets its communication time and version refreshed.
					// Otherwise its info is inserted and read again, so the configuration receives
					// a non-null agent.
					if(agent != null) {
						ServerAgentUtil.updateLastCommunicationTimeForAgent(result, raInput.getVersion(), 1);
					} else  {
						AMLog.serverAgent("Adding agent info for resourceId: " + result);
						insertAgentInfo(result);
						agent = ServerAgentUtil.getAgentInfo(result, true, agentReqObject.getSessionKey());
					}
					setMonitorConfiguration(monConfig, String.valueOf(result),false, agent);
				} else {
					// The monitor exists but is not an agent. If conversion fails, monConfig is
					// left unfilled but the id is still returned.
					boolean returnValue = ServerAgentUtil.updateExistingUnknownMonitorToAgent(result, getServerTypeForCorrespondingOsType(raInput.getOsType()));
					if(returnValue) {
						AgentInfo agent = ServerAgentUtil.getAgentInfo(result, true, agentReqObject.getSessionKey());	
						AMLog.serverAgent(" Unknown monitor updated to agent monitor for resourceId: " + result);
						insertAgentInfo(result);
						agent = ServerAgentUtil.getAgentInfo(result, true, agentReqObject.getSessionKey());
						setMonitorConfiguration(monConfig, String.valueOf(result),false, agent);							
					} else {
						AMLog.serverAgent("Server monitor is in agentless mode, but the agent is also communicating for this resourceId: " + result);
					}
				}
			}
			AMLog.serverAgent("Verifying if the monitor already exists :: resourceId: " + result);
		} catch (Exception e) {
			AMLog.serverAgent("An error occurred: " + e.getMessage());
		}
		return (result != null && result > 0) ? result : null;
	}

	private void setMonitorConfiguration(MonitorConfig monConfig, String resourceId, boolean isNewMonitor, AgentInfo agentInfo) {
		try {
			monConfig.setAgentKey(resourceId);
			monConfig.setMonitorId(Long.valueOf(resourceId));
			monConfig.setSKey(com.adventnet.appmanager.util.Constants.getServerAgentSecretKey());
			monConfig.setPollInterval(1);
			// Only a new monitor is unmanaged when the license is exceeded. The following check
			// then marks any unmanaged monitor, new or existing, as suspended.
			if(isLicenseExceeded() && isNewMonitor) {
				DataCollectionControllerUtil.updateUnManageMonitors(null, String.valueOf(resourceId));
			}
			if(DataCollectionControllerUtil.isUnManaged(String.valueOf(resourceId))) {
				monConfig.setSuspended(true);
			}
			if(agentInfo != null) {
				monConfig.setSessionKey(agentInfo.getSessionKey());
				monConfig.setZKey(agentInfo.getSecretKey());
			}
		} catch (Exception e) {
			AMLog.serverAgent("An error occurred during monitor configuration: " + e.getMessage());
		}
	}

	private boolean isLicenseExceeded() {
		try {
			int totalNoOfMonitors = Constants.getNoofMonitors_withoutnatives();
			// A permitted count of -1 means no limit. Otherwise the limit is exceeded only when
			// the count is strictly greater: with 50 permitted, 50 monitors gives false and 51
			// gives true. Errors count as not exceeded.
			if(FreeEditionDetails.getFreeEditionDetails().getNumberOfMonitorsPermitted() == -1 || totalNoOfMonitors <= FreeEditionDetails.getFreeEditionDetails().getNumberOfMonitorsPermitted()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			AMLog.serverAgent("An error occurred during license validation: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the record from the stored raInput; if that field is null or the store call fails,
	 * the error is logged and the partly filled object is still returned.
	 */
	private AgentInfo insertAgentInfo(long resourceId) {
		AgentInfo agentInfo = new AgentInfo();
		try {
			agentInfo.setAgentKey(resourceId);
			agentInfo.setHostName(raInput.getHostname());
			agentInfo.setIpaddress(raInput.getIpAddress());
			agentInfo.setResourceType(getServerTypeForCorrespondingOsType(raInput.getOsType()));
			agentInfo.setLastUpdatedTime(System.currentTimeMillis());
			agentInfo.setVersion(raInput.getVersion());
			ServerAgentUtil.addAgentInfo(agentInfo);
		}catch (Exception e) {
			AMLog.serverAgent("An error occurred during agent info insertion: " + e.getMessage());
		}
		return agentInfo;
	}

	private String getServerTypeForCorrespondingOsType(String osType) {
		// Non-Windows OS types pass through unchanged. For Windows, the value of the first pattern
		// that matches is used, and the string falls back to itself when no pattern matches.
		if (!osType.contains("Windows")) {
			return osType;
		}
		for (Map.Entry<Pattern, String> entry : ServerAgentUtil.OS_TYPE_MAP.entrySet()) {
			if (entry.getKey().matcher(osType).find()) {
				return entry.getValue();
			}
		}
		return osType;
	}

	/**
	 * Logs the monitor addition and writes an audit entry with the monitor's display name and
	 * type, its resource type and host name; failures are only logged.
	 */
	public static void addAuditChangesForServerAgent(AgentInfo agent) {
		try {
			AppManagerUtil.logMOaddition(String.valueOf(agent.getAgentKey()), "-1", "-", agent.getResourceType());
			new AuditUtil().addChangestoAudit(315, 0L, "am.auditlog.operation.addmonitor.agent.desc", new String[] { AuditUtil.getDisplayNameAndTypeForResId(String.valueOf(agent.getAgentKey())), agent.getResourceType(), agent.getHostName() }, System.currentTimeMillis());
		} catch (Exception e) {
			AMLog.serverAgent("An error occurred during audit changes for server agent: " + e.getMessage());
		}
    }
	
}
