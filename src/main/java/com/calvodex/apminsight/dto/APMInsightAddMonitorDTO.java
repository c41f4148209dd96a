package com.calvodex.apminsight.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The add-monitor wizard's form: the agent type and the operating system (lower-case, such as
 * "windows" or "linux") to install on, the application, and the configuration (apmHost: the host
 * name the agent reaches this server by).
 */
public class APMInsightAddMonitorDTO {
	private String agentType;
	private String operatingSystem;
	private String applicationName;
	private String applicationPort;
	private Map<String, Object> configuration = new HashMap<>();

	public String getAgentType() {
		return agentType;
	}

	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationPort() {
		return applicationPort;
	}

	public void setApplicationPort(String applicationPort) {
		this.applicationPort = applicationPort;
	}

	public Map<String, Object> getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Map<String, Object> configuration) {
		this.configuration = configuration;
	}

	@Override
	public String toString() {
		return "APMInsightAddMonitorDTO[agentType=" + agentType + ", operatingSystem=" + operatingSystem + ", applicationName=" + applicationName + ", applicationPort=" + applicationPort + ", configuration=" + configuration + "]";
	}
}
