/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of the monitor configuration sent to an agent.
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.ConfigurationData;

public abstract class ConfigurationServletHandler extends AgentRequestHandler {
	public abstract ConfigurationData getConfigurationInfo();
}
