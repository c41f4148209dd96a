/*
 * Holds a host's static inventory as reported by its agent: identity, hardware, operating system,
 * boot time, network and server-role details. All 25 fields are strings with setters and no
 * getters, so nothing outside the class can read them except by reflection. No value is parsed,
 * validated or converted, so numbers and times keep whatever format the caller supplied.
 */
package com.adventnet.appmanager.serveragent.model;

/**
 * The static details of a host as its agent reports them; stored as JSON by the resource monitors.
 */
public class InventoryData {
	private String hostName;
	private String fqdn;
	private String kernelVersion;
	private String timeZone;
	private String ipaddress;
	/**
	 * Kept as text; a count such as "8" is not checked to be numeric.
	 */
	private String cpuCores;
	/**
	 * ramSize and ramsizeMb are set independently; setting one does not derive the other.
	 */
	private String ramSize;
	private String ramsizeMb;
	private String cpuProcessor;
	private String domainName;
	private String osArch;
	private String osName;
	private String osVersion;
	private String serialNo;
	private String biosVendor;
	private String model;
	private String biosVersion;
	private String manufacturer;
	/**
	 * Stored exactly as received, with no conversion to a time value.
	 */
	private String bootTime;
	private String nicc;
	private String dpc;
	private String dns_ip;
	private String path;
	private String user;
	private String serverRoles;

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}

	public void setKernelVersion(String kernelVersion) {
		this.kernelVersion = kernelVersion;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public void setCpuCores(String cpuCores) {
		this.cpuCores = cpuCores;
	}

	public void setRamSize(String ramSize) {
		this.ramSize = ramSize;
	}

	public void setRamsizeMb(String ramsizeMb) {
		this.ramsizeMb = ramsizeMb;
	}

	public void setCpuProcessor(String cpuProcessor) {
		this.cpuProcessor = cpuProcessor;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public void setBiosVendor(String biosVendor) {
		this.biosVendor = biosVendor;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setBiosVersion(String biosVersion) {
		this.biosVersion = biosVersion;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setBootTime(String bootTime) {
		this.bootTime = bootTime;
	}

	public void setNicc(String nicc) {
		this.nicc = nicc;
	}

	public void setDpc(String dpc) {
		this.dpc = dpc;
	}

	public void setDns_ip(String dns_ip) {
		this.dns_ip = dns_ip;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setServerRoles(String serverRoles) {
		this.serverRoles = serverRoles;
	}
}
