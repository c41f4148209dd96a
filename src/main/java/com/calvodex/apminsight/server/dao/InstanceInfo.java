package com.calvodex.apminsight.server.dao;

/**
 * An APM Insight instance: its agent type and version, and the version of the service it runs
 * ("0.0" when it runs none).
 */
public class InstanceInfo {
	private final String agentType;
	private final float agentVersion;
	private final String serviceVersion;

	public InstanceInfo(String agentType, float agentVersion, String serviceVersion) {
		this.agentType = agentType;
		this.agentVersion = agentVersion;
		this.serviceVersion = serviceVersion == null ? "0.0" : serviceVersion;
	}

	public String getAgentType() {
		return agentType;
	}

	public float getAgentVersion() {
		return agentVersion;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}
}
