/*
 * Builds the configuration sent back to a server agent: its poll interval, the processes
 * discovered for it, and the WMI services configured for its host. Each process and service
 * becomes a JSON object appended to the configuration's lists. The agent key from the shared
 * request object is parsed as a long resource id throughout. Once the configuration is built, the
 * agent's last communication time is updated.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.hostresources.datacollection.HostResourceMonitor;
import com.adventnet.appmanager.serveragent.model.DiscoveryPojo;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.site24x7.plus.client.api.handler.ConfigurationServletHandler;
import com.site24x7.plus.client.util.dto.ConfigurationData;

import java.util.List;
import java.util.Vector;

import net.sf.json.JSONObject;

public class ConfigurationServletImpl extends ConfigurationServletHandler {

	@Override
	public ConfigurationData getConfigurationInfo(){
		ConfigurationData agentConfData = new ConfigurationData();
		// The interval is sent twice: unchanged as the push interval, and divided by 60 with
		// integer division as the poll interval. For example, 300 gives push 300 and poll 5, while
		// 90 gives poll 1.
		int pollInterval = ServerAgentUtil.getPollInterval(Long.parseLong(agentReqObject.getAgentKey()));
		agentConfData.setAgentPushInterval(String.valueOf(pollInterval));
		agentConfData.setPollInterval(pollInterval / 60);

		setDiscoveredProcesses(agentConfData);
		setDiscoveredServices(agentConfData);
		AMLog.serverAgent(" Agent Configuration Settings "+agentConfData.toString());
		ServerAgentUtil.updateLastCommunicationTimeForAgent(Long.parseLong(agentReqObject.getAgentKey()), agentReqObject.getBno(), 1);
		return agentConfData;
	}

	private void setDiscoveredProcesses(ConfigurationData confData) {

		List<DiscoveryPojo> discoveredList = ServerAgentChildDiscovery.getDiscoveredProcessList(Long.parseLong(agentReqObject.getAgentKey()));
		// A failure while building one entry is logged and skipped, so the remaining processes are
		// still sent.
		discoveredList.forEach(process -> {
			try {
				JSONObject json = new JSONObject();
				json.put("id", String.valueOf(process.getId()));
				json.put("pn", process.getName());
				json.put("args", process.getArgs());
				// Every discovered process is sent with state "1" as a string, while each service
				// below gets state 0 as a number.
				json.put("st", "1");
				json.put("pth", process.getPath());
				confData.getProcessInfo().add(json);
			} catch (Exception e) {
				AMLog.serverAgentErr("Exception occurred in this setDiscoveredProcesses method for this resourceId :: "
						+ agentReqObject.getAgentKey(), e);
			}
		});
	}

	private void setDiscoveredServices(ConfigurationData confData) {
        // Each row is read by position: index 0 is the id, 1 the service name and 2 the display
        // name. A shorter row throws inside the try, is logged and skipped.
        Vector<Vector<String>> configuredServices = new HostResourceMonitor().getConfiguredServicesForHost(agentReqObject.getAgentKey(), "WMI", null);
		// A null result adds no services and leaves the service list as it was.
		if (configuredServices != null) {
			configuredServices.forEach(tempVec -> {
				try {
					JSONObject serviceData = new JSONObject();
					serviceData.put("id", tempVec.get(0)); 
					serviceData.put("sn", tempVec.get(1)); 
					serviceData.put("dn", tempVec.get(2)); 
					serviceData.put("st", 0);
					confData.getServiceInfo().add(serviceData);
				} catch (Exception e) {
					AMLog.serverAgentErr("Exception occurred in this setDiscoveredServices method for this resourceId :: "
							+ agentReqObject.getAgentKey(), e);
				}
			});
		}
		
	}
	
	
}
