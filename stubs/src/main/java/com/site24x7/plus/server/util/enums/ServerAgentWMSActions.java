/*
 * Stand-in for the agent-communication framework's action enum (not served by any registry):
 * the actions the server queues for an agent, each named by its request type.
 */
package com.site24x7.plus.server.util.enums;

public enum ServerAgentWMSActions {
	START_MONITORING,
	DELETE_MONITORING,
	AGENT_UPGRADE;

	public String getRequestType() {
		return name();
	}
}
