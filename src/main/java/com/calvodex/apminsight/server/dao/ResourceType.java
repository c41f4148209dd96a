package com.calvodex.apminsight.server.dao;

/**
 * APM Insight resources, named by their monitor type in AM_ManagedObject.
 */
public enum ResourceType {
	APPLICATION("APM-Insight-Application"),
	INSTANCE("APM-Insight-Instance");

	private final String name;

	ResourceType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
