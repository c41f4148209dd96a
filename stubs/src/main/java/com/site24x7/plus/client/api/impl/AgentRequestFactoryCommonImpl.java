/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the factory that gives ServerAgentServlet a new handler for each request.
 */
package com.site24x7.plus.client.api.impl;

import com.site24x7.plus.client.api.handler.AgentRequestValidator;
import com.site24x7.plus.client.api.handler.ServerAgentRequestInterface;

import java.util.logging.Logger;

public abstract class AgentRequestFactoryCommonImpl {
	public abstract ServerAgentRequestInterface getRegisterAgentImpl();

	public abstract AgentRequestValidator getValidatorImpl();

	public abstract Logger getLogger();

	public abstract ServerAgentRequestInterface getFileCollectorImpl();

	public abstract ServerAgentRequestInterface getStatusUpdateImpl();

	public abstract ServerAgentRequestInterface getConfigurationServletImpl();

	public abstract ServerAgentRequestInterface getChildDiscoveryServletImpl();

	public abstract ServerAgentRequestInterface getInventoryReceiverImpl();

	public abstract ServerAgentRequestInterface getStatusActionCheckImpl();

	public abstract ServerAgentRequestInterface getAgentConfigurationServletImpl();

	public abstract ServerAgentRequestInterface getWMSResponseServletImpl();
}
