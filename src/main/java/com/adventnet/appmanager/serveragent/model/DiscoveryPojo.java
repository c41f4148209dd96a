/*
 * Plain holder for one discovered process or service; only the id, name, path, arguments and
 * display name can be read back, the other fields only set.
 */
package com.adventnet.appmanager.serveragent.model;

/**
 * A process or service an agent reported, or a process monitor already under the host.
 */
public class DiscoveryPojo {
	/**
	 * Names the two discovery kinds; the discoveryType field holds a plain string, so nothing here
	 * ties it to these constants.
	 */
	public enum DiscoveryType {
		PROCESS, SERVICES
	}

	private long id;
	private long resourceId;
	private String name;
	private String path;
	private String args;
	/**
	 * Held as free text, not as DiscoveryType, so any string is accepted.
	 */
	private String discoveryType;
	private int discoveryProcessId;
	private String displayName;
	private String startMode;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	public void setDiscoveryType(String discoveryType) {
		this.discoveryType = discoveryType;
	}

	public void setDiscoveryProcessId(int discoveryProcessId) {
		this.discoveryProcessId = discoveryProcessId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setStartMode(String startMode) {
		this.startMode = startMode;
	}
}
