/*
 * Answers an agent's status check with the action it should take: START_MONITORING when the
 * monitor is managed, or nothing when it is unmanaged. The managed path records the agent's
 * response to the start action and marks its last communication with status 1. The unmanaged path
 * marks status 4 and stores a maintenance information message whose next-poll time lies one poll
 * interval ahead. agentReqObject is inherited from StatusActionCheckHandler and must hold a
 * numeric agent key, otherwise parseLong throws.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.Constants;
import com.site24x7.plus.client.api.handler.StatusActionCheckHandler;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.util.Collections;
import java.util.List;

public class StatusActionServletImpl extends StatusActionCheckHandler{

	@Override
	public String  getActionType() {
		long resourceId = Long.parseLong(agentReqObject.getAgentKey());
		// One timestamp serves as the response time, the error time and the base of the next poll,
		// so all of them agree.
		long collectionTime = System.currentTimeMillis();
		if (!DataCollectionControllerUtil.isUnManaged(agentReqObject.getAgentKey())) {
			AMLog.serverAgent("StatusActionServletImpl :: Start Monitoring action is triggered for this resourceId :"+agentReqObject.getAgentKey());
			List<String> actionTypes = Collections.singletonList(ServerAgentWMSActions.START_MONITORING.getRequestType());
			ServerAgentUtil.updateAgentResponseForSpecificAction(Long.parseLong(agentReqObject.getAgentKey()), actionTypes, collectionTime);
			ServerAgentUtil.updateLastCommunicationTimeForAgent(resourceId, agentReqObject.getBno(), 1);
			return ServerAgentWMSActions.START_MONITORING.getRequestType();
		}else {
			AMLog.serverAgent("StatusActionServletImpl :: Monitoring has been suspended for this agent resourceId: "+agentReqObject.getAgentKey());
			ServerAgentUtil.updateLastCommunicationTimeForAgent(resourceId, agentReqObject.getBno(), 4);
			long pollInterval = ServerAgentUtil.getPollInterval(resourceId);
			// The next poll is now plus the poll interval in seconds, e.g. 1,000,000 + 300 * 1000 = 1,300,000.
			long nextPoll = collectionTime + pollInterval * 1000;
			Constants.updateErrors((int)resourceId, "information", "am.datacollection.maintenance", collectionTime, nextPoll, -1, collectionTime);
		}
		// Only the unmanaged branch reaches this null return.
		return null;
	}

}
