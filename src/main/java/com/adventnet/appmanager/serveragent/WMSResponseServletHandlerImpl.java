/*
 * Receives agents' acknowledgements of the actions sent to them, and only logs the JSON response
 * with the agent key without updating anything else.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.logging.AMLog;
import com.site24x7.plus.client.api.handler.WMSResponseServletHandler;

import org.json.JSONObject;

public class WMSResponseServletHandlerImpl extends WMSResponseServletHandler {

	@Override
	protected void processWMSAcknowledgement(Integer requestId, JSONObject wms) {
		AMLog.serverAgent(" WMSResponseServletHandlerImpl :: Agent Actions Response : "+wms.toString()+" for ResourceId : "+agentReqObject.getAgentKey());
	}

}
