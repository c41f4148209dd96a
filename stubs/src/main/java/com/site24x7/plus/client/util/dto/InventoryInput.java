/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): a host's inventory, read from the JSON the agent sends (absent fields give null).
 */
package com.site24x7.plus.client.util.dto;

import org.json.JSONObject;

public class InventoryInput {
	private final JSONObject json;

	public InventoryInput(JSONObject json) {
		this.json = json;
	}

	private String get(String key) {
		return json.has(key) ? String.valueOf(json.get(key)) : null;
	}

	public String getHostName() { return get("hostName"); }
	public String getFqdn() { return get("fqdn"); }
	public String getKernalVersion() { return get("kernalVersion"); }
	public String getTimeZone() { return get("timeZone"); }
	public String getIpaddress() { return get("ipaddress"); }
	public String getCpuCores() { return get("cpuCores"); }
	public String getRamSize() { return get("ramSize"); }
	public String getRamsizeMb() { return get("ramsizeMb"); }
	public String getCpuProcessor() { return get("cpuProcessor"); }
	public String getDomainName() { return get("domainName"); }
	public String getOsArch() { return get("osArch"); }
	public String getOsName() { return get("osName"); }
	public String getOsVersion() { return get("osVersion"); }
	public String getSerialNo() { return get("serialNo"); }
	public String getBiosVendor() { return get("biosVendor"); }
	public String getModel() { return get("model"); }
	public String getBiosVersion() { return get("biosVersion"); }
	public String getManufacturer() { return get("manufacturer"); }
	public String getBootTime() { return get("bootTime"); }
	public String getNicc() { return get("nicc"); }
	public String getDpc() { return get("dpc"); }
	public String getDns_ip() { return get("dns_ip"); }
	public String getPath() { return get("path"); }
	public String getUser() { return get("user"); }
	public String getServerRoles() { return get("serverRoles"); }

	public long getCollectionTime() {
		return json.optLong("collectionTime", System.currentTimeMillis());
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
