/*
 * Plain holder for one agent row. ServerAgentUtil.getAgentInfo fills it, leaving both keys null
 * when asked without keys, and addAgentInfo writes it back, generating fresh session and secret
 * keys instead of using the two key fields.
 */
package com.adventnet.appmanager.serveragent.model;

/**
 * One row of AM_SERVER_AGENT_INFO: the agent of a host monitor (AGENTKEY = RESOURCEID).
 */
public class AgentInfo {
	/**
	 * Lookups treat a value above 0 as this key; 0 or less switches getAgentInfo to a lookup by
	 * session key.
	 */
	private long agentKey;
	private String hostName;
	private String ipaddress;
	private String resourceType;
	/**
	 * Epoch milliseconds; updateLastCommunicationTimeForAgent stores System.currentTimeMillis() in
	 * the backing column.
	 */
	private long lastUpdatedTime;
	private String version;
	/**
	 * Also usable as the lookup key when no agent key is known.
	 */
	private String sessionKey;
	private String secretKey;

	public long getAgentKey() {
		return agentKey;
	}

	public void setAgentKey(long agentKey) {
		this.agentKey = agentKey;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
