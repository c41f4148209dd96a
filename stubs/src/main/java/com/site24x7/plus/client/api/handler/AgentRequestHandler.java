/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the base of the handlers, holding the request they answer (ServerAgentServlet sets it).
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.AgentRequestObject;

public abstract class AgentRequestHandler implements ServerAgentRequestInterface {
	protected AgentRequestObject agentReqObject;
}
