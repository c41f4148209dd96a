/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of the start/suspend check.
 */
package com.site24x7.plus.client.api.handler;

public abstract class StatusActionCheckHandler extends AgentRequestHandler {
	public abstract String getActionType();
}
