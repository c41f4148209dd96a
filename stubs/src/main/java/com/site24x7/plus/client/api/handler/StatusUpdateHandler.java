/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of heartbeats and down statuses.
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.util.dto.AgentUpgradeObject;

import javax.servlet.http.HttpServletRequest;

public abstract class StatusUpdateHandler extends AgentRequestHandler {
	public enum HeartbeatErrorCode {
	}

	protected abstract void updateServerDown(long downtime, HttpServletRequest req);

	protected abstract void updateAgentServiceDown(long downtime, HttpServletRequest req);

	protected abstract void updateHeartbeatTime(long startTime);

	protected abstract void updateErrorCodeStatus(HeartbeatErrorCode hbErrorCode, long time);

	protected abstract String getConsolidatedWMSRequests();

	protected abstract void removeConsolidatedRequests();

	protected abstract AgentUpgradeObject getAgentUpgradeReq(String agentKey);

	protected abstract void updateAgentUpgradeSentTime(Long updatedtime);

	public abstract String getPrimaryHost();

	public abstract boolean isFailoverDomainUpdateAllowed();
}
