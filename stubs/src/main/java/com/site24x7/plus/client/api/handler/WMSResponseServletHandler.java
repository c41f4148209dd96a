/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of action acknowledgements.
 */
package com.site24x7.plus.client.api.handler;

import org.json.JSONObject;

public abstract class WMSResponseServletHandler extends AgentRequestHandler {
	protected abstract void processWMSAcknowledgement(Integer requestId, JSONObject wms);
}
