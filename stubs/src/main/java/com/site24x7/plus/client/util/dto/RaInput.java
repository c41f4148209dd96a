/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the registration payload.
 */
package com.site24x7.plus.client.util.dto;

public class RaInput {
	private final String hostname;
	private final String ipAddress;
	private final String osType;
	private final String version;

	public RaInput(String hostname, String ipAddress, String osType, String version) {
		this.hostname = hostname;
		this.ipAddress = ipAddress;
		this.osType = osType;
		this.version = version;
	}

	public String getHostname() {
		return hostname;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getOsType() {
		return osType;
	}

	public String getVersion() {
		return version;
	}
}
