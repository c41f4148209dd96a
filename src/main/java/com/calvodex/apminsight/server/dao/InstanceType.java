package com.calvodex.apminsight.server.dao;

/**
 * Agent types, named as apm_instances.TYPE stores them, with the latest agent version shipped.
 */
public enum InstanceType {
	JAVA(6.2f),
	DOTNET(6.3f),
	RUBY(2.9f),
	NODEJS(3.1f),
	PHP(4.3f),
	PYTHON(1.9f);

	private final float currentAgentVersion;

	InstanceType(float currentAgentVersion) {
		this.currentAgentVersion = currentAgentVersion;
	}

	public float getCurrentAgentVersion() {
		return currentAgentVersion;
	}
}
