/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the checks of an agent's keys.
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.server.util.S247Exception;

public interface AgentRequestValidator {
	boolean isValidMonitor(AgentRequestObject reqObj) throws S247Exception;

	boolean isValidUser(AgentRequestObject reqObj) throws S247Exception;

	boolean isValidSessionKey(AgentRequestObject reqObj) throws S247Exception;
}
