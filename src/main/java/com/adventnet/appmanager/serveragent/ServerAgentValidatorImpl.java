/*
 * Validates incoming server-agent requests for the agent request framework. It checks the API key
 * against the configured server-agent key, resolves the agent's session key to its AgentInfo, and
 * confirms that the agent key names a host resource allowed to talk to this server.
 * isValidSessionKey stores the AgentInfo in the request under "agentInfo" and then calls
 * isValidMonitor, which reads it back to rename the current thread. Every rejection is signalled
 * by throwing S247Exception with a specific error code rather than by returning false.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.serveragent.model.ActionDetailsPojo;
import com.adventnet.appmanager.serveragent.model.AgentInfo;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.site24x7.plus.client.api.handler.AgentRequestValidator;
import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ServerAgentValidatorImpl implements AgentRequestValidator{

	@Override
	public boolean isValidMonitor(AgentRequestObject agentObj) throws S247Exception {
		// -1 stays as the id when the agent key is not a number, and it is still passed to the
		// database check below rather than being rejected here.
		long agentResourceId = -1L;
		try {
			agentResourceId = Long.parseLong(agentObj.getAgentKey());
		}catch(NumberFormatException ne) {
			AMLog.serverAgentErr("ServerAgentValidatorImpl :: Invalid ResourceId :"+agentObj.getAgentKey(), ne);
		}
		if(!isValidResourceId(String.valueOf(agentResourceId))) {
			AMLog.serverAgent("ServerAgentValidatorImpl :: Invalid ResourceId :"+agentResourceId);
			throw new S247Exception(S247ErrorCodes.INVALID_MONITOR, "Invalid Monitor");
		}
		// The monitor id and the placeholder user id are set only after the resource check passes,
		// so a rejected request carries neither.
		agentObj.setMonitorId(agentResourceId);
		agentObj.setUserId(ServerAgentUtil.AGENT_DUMMY_USERID);
		setThreadName(agentResourceId, agentObj);
		// The unmanaged check runs after the ids are set and the thread is renamed, so even a
		// suspended request leaves the request object filled in.
		if(DataCollectionControllerUtil.isUnManaged(String.valueOf(agentResourceId))) {
			throw new S247Exception(S247ErrorCodes.SUSPENDED_MONITOR, "Unmanaged Monitor");
		}
		return true;
	}

	@Override
	public boolean isValidUser(AgentRequestObject agentObj) throws S247Exception {
		String agentUniqueId = agentObj.getApiKey();
		// An admin server refuses the request even when the key matches.
		if(agentUniqueId == null || !agentUniqueId.equals(Constants.getServerAgentKey()) || EnterpriseUtil.isAdminServer()) {
			AMLog.serverAgent("ServerAgentValidatorImpl :: Invalid APM UniqueId  for this resourceId :: " +agentObj.getAgentKey());
			throw new S247Exception(S247ErrorCodes.INVALID_USER, "Invalid Users ");
		}
		agentObj.setUserId(agentObj.getUserId());
		return true;
	}
	
	/**
	 * Checks if the resource id is valid.
	 * A valid resource is a host resource that is an agent, or one that has a pending delete monitoring action.
	 */
	private boolean isValidResourceId(String resourceId) {
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		try{
			// The join with AM_HOSTINFO limits matches to host resources, and isAgent is returned
			// as the text 'true' or 'false', which getBoolean reads back as a boolean.
			String select = "SELECT mo.RESOURCEID, mo.Type, "+
					"CASE WHEN host.isAgent = 1 THEN 'true' ELSE 'false' END AS isAgent "+
					"FROM AM_ManagedObject mo "+
					"JOIN AM_HOSTINFO host ON host.RESOURCEID = mo.RESOURCEID "+
					"WHERE host.RESOURCEID = ?";
			prepstmt = AMConnectionPool.getPreparedStatement(select);
			prepstmt.setLong(1, Long.parseLong(resourceId));
			rs = AMConnectionPool.executeQuery(prepstmt);
			if(rs.next()) {
				boolean isAgent = rs.getBoolean("isAgent");
				if(isAgent) {
					// For an agent host, any pending DELETE_MONITORING action is deleted, and the
					// request is accepted whether or not one was pending.
					boolean isDeleteMonitoring = ServerAgentUtil.checkSpecificActionStatus(ServerAgentWMSActions.DELETE_MONITORING.name(),Long.parseLong(resourceId));
					if(isDeleteMonitoring) {
						ActionDetailsPojo actionInfo =  new ActionDetailsPojo();
						actionInfo.setResourceId(Long.parseLong(resourceId));
						ServerAgentUtil.deleteActionBasedOnType(actionInfo, ServerAgentWMSActions.DELETE_MONITORING);
					}
					return true;
				}else {
					// A non-agent host is accepted only while a DELETE_MONITORING action is
					// pending, so that action can still be delivered to it.
					boolean isDeleteMonitoring = ServerAgentUtil.checkSpecificActionStatus(ServerAgentWMSActions.DELETE_MONITORING.name(),Long.parseLong(resourceId));
					if(isDeleteMonitoring) {
						AMLog.serverAgent("ServerAgentValidatorImpl :: Accepting this request to send delete monitoring action to stop the agent monitoring");
						return true;
					}else {
						return false;
					}
				}
			}else {
				return false;
			}
		}catch(Exception e) {
			AMLog.serverAgentErr("ServerAgentValidatorImpl :: Error while validating the resourceId :: "+resourceId, e);
			return false;
		}finally {
			// Runs on every path, including the early returns, so the result set and statement are
			// always closed.
			AMConnectionPool.closeResultSetandPrepStmt(rs, prepstmt);
		}
	}
	
	private void setThreadName(long resourceId,AgentRequestObject reqObj) {
		AgentInfo agentInfo = (AgentInfo) reqObj.get("agentInfo");
		if(agentInfo != null) {
			String oldName = Thread.currentThread().getName();
			String hostname = agentInfo.getHostName();
			String ipaddress = agentInfo.getIpaddress();
			String newName = oldName.replace("_###_", "_" + hostname+"_"+ipaddress+ "_" + resourceId +"_###_");
			Thread.currentThread().setName(newName);
		}
	}

	@Override
	public boolean isValidSessionKey(AgentRequestObject reqObj) throws S247Exception {
		if (EnterpriseUtil.isAdminServer) {
			AMLog.serverAgent("ServerAgentValidatorImpl :: Agent won't communicate with Admin server. ");
			throw new S247Exception(S247ErrorCodes.INVALID_USER, "");
		}
		if(reqObj.getSessionKey() == null) {
			AMLog.serverAgent("ServerAgentValidatorImpl :: Invalid Session Key ");
			throw new S247Exception(S247ErrorCodes.INVALID_SESSIONKEY, "Invalid Session Key");
		}
		AgentInfo agentInfo = ServerAgentUtil.getAgentInfo(0L, true, reqObj.getSessionKey());
		if(agentInfo == null) {
			AMLog.serverAgent("ServerAgentValidatorImpl :: AgentInfo is null for this resourceId " +reqObj.getAgentKey());
			throw new S247Exception(S247ErrorCodes.INVALID_MONITOR, "Invalid Session Key ");
		}else {
			// AgentInfo must be in the request before isValidMonitor runs, so that setThreadName
			// can find it.
			reqObj.put("agentInfo", agentInfo);
			return isValidMonitor(reqObj);
		}
	}
}
