/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): one agent request: the keys it carries and the attributes the validator adds.
 */
package com.site24x7.plus.client.util;

import java.util.HashMap;

public class AgentRequestObject extends HashMap<String, Object> {
	private final String apiKey;
	private final String agentKey;
	private final String sessionKey;
	private final String bno;
	private Long monitorId;
	private long userId;

	public AgentRequestObject(String apiKey, String agentKey, String sessionKey, String bno) {
		this.apiKey = apiKey;
		this.agentKey = agentKey;
		this.sessionKey = sessionKey;
		this.bno = bno;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getAgentKey() {
		return agentKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getBno() {
		return bno;
	}

	public Long getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(Long monitorId) {
		this.monitorId = monitorId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
