/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the monitor configuration sent to an agent.
 */
package com.site24x7.plus.client.util.dto;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ConfigurationData {
	private String agentPushInterval;
	private int pollInterval;
	private final JSONArray processInfo = new JSONArray();
	private final JSONArray serviceInfo = new JSONArray();

	public void setAgentPushInterval(String agentPushInterval) {
		this.agentPushInterval = agentPushInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	public JSONArray getProcessInfo() {
		return processInfo;
	}

	public JSONArray getServiceInfo() {
		return serviceInfo;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		json.put("agentPushInterval", agentPushInterval);
		json.put("pollInterval", pollInterval);
		json.put("processInfo", processInfo);
		json.put("serviceInfo", serviceInfo);
		return json.toString();
	}
}
