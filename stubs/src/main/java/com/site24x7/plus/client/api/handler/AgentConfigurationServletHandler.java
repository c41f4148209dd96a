/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of the agent connection configuration.
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AgentConfigurationServletHandler extends AgentRequestHandler {
	public abstract void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response);

	public abstract List<ServerMetrics> getSelectedMetrics();

	public abstract String[] getFailoverHosts();

	public abstract String getPrimaryHost();

	public abstract boolean isFailoverDomainUpdateAllowed();
}
