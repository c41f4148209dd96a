/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of discovered processes and services.
 */
package com.site24x7.plus.client.api.handler;

public abstract class ChildDiscoveryServletHandler extends AgentRequestHandler {
	public abstract void addProcessAndServices(String json);
}
