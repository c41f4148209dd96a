/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of an agent's registration, and the configuration answered to it.
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.RaInput;

import org.json.JSONObject;

public abstract class RegisterAgentHandler extends AgentRequestHandler {
	public abstract Long addMonitor(RaInput raInput, MonitorConfig monConfig) throws Exception;

	public abstract Long isMonitorAdded(RaInput raInput, MonitorConfig monConfig) throws Exception;

	/** The configuration a registered agent receives, kept as the JSON it is sent as. */
	public static class MonitorConfig {
		final JSONObject json = new JSONObject().put("suspended", false);

		public void setAgentKey(String agentKey) {
			json.put("agentKey", agentKey);
		}

		public void setMonitorId(Long monitorId) {
			json.put("monitorId", monitorId);
		}

		public void setSKey(String sKey) {
			json.put("sKey", sKey);
		}

		public void setPollInterval(int pollInterval) {
			json.put("pollInterval", pollInterval);
		}

		public void setSuspended(boolean suspended) {
			json.put("suspended", suspended);
		}

		public void setSessionKey(String sessionKey) {
			json.put("sessionKey", sessionKey);
		}

		public void setZKey(String zKey) {
			json.put("zKey", zKey);
		}
	}
}
