/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the
 * servlet an agent calls, POST /serveragent/<kind>. Registration sends form parameters; the other
 * kinds send the keys in the query string and their payload as a JSON body. The answer is JSON
 * (README, "Server agent").
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.api.impl.AgentRequestFactoryCommonImpl;
import com.site24x7.plus.client.util.AgentRequestObject;
import com.site24x7.plus.client.util.DcInput;
import com.site24x7.plus.client.util.dto.FcInput;
import com.site24x7.plus.client.util.dto.InventoryInput;
import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;
import com.site24x7.plus.util.dto.AgentUpgradeObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAgentServlet extends HttpServlet {
	private static final Set<String> KINDS = Set.of("register", "inventory", "upload", "status", "configuration", "discovery", "statusaction", "agentconfig", "ack");

	private final AgentRequestFactoryCommonImpl factory;

	public ServerAgentServlet(AgentRequestFactoryCommonImpl factory) {
		this.factory = factory;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String kind = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		if (!KINDS.contains(kind)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Read before any parameter, so that a body sent as a form is not taken for parameters.
		String body = kind.equals("register") ? null : new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		AgentRequestObject reqObj = new AgentRequestObject(req.getParameter("apikey"), req.getParameter("agentkey"), req.getParameter("sessionkey"), req.getParameter("bno"));
		Thread thread = Thread.currentThread();
		String threadName = thread.getName();
		thread.setName(threadName + "_###_");
		JSONObject answer;
		try {
			answer = handle(kind, body, reqObj, req, resp);
			factory.getLogger().info(kind + " answered for agent " + reqObj.getAgentKey());
		} catch (S247Exception e) {
			factory.getLogger().info(kind + " refused: " + e.getErrorCode() + " agent " + reqObj.getAgentKey());
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			answer = new JSONObject().put("errorCode", e.getErrorCode().name()).put("message", e.getMessage());
		} catch (Exception e) {
			factory.getLogger().log(Level.SEVERE, kind + " failed for agent " + reqObj.getAgentKey(), e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			answer = new JSONObject().put("errorCode", "INTERNAL_ERROR").put("message", String.valueOf(e.getMessage()));
		} finally {
			thread.setName(threadName);
		}
		resp.setContentType("application/json");
		resp.getWriter().write(answer.toString());
	}

	private JSONObject handle(String kind, String body, AgentRequestObject reqObj, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		AgentRequestValidator validator = factory.getValidatorImpl();
		validator.isValidUser(reqObj);
		JSONObject answer = new JSONObject();
		if (kind.equals("register")) {
			RegisterAgentHandler handler = init(factory.getRegisterAgentImpl(), reqObj);
			RaInput raInput = new RaInput(req.getParameter("hostname"), req.getParameter("ip"), req.getParameter("os"), req.getParameter("version"));
			RegisterAgentHandler.MonitorConfig config = new RegisterAgentHandler.MonitorConfig();
			if (handler.isMonitorAdded(raInput, config) == null && handler.addMonitor(raInput, config) == null) {
				throw new S247Exception(S247ErrorCodes.INVALID_MONITOR, "The monitor could not be added");
			}
			return config.json;
		}
		try {
			validator.isValidSessionKey(reqObj);
		} catch (S247Exception e) {
			// An unmanaged monitor still asks what to do; the handler answers it with no action.
			if (e.getErrorCode() != S247ErrorCodes.SUSPENDED_MONITOR || !kind.equals("statusaction")) {
				throw e;
			}
		}
		switch (kind) {
		case "inventory": {
			InventoryReceiverHandler handler = init(factory.getInventoryReceiverImpl(), reqObj);
			JSONObject json = new JSONObject(body);
			handler.logJSONDataForDebugging(json);
			handler.inventoryInput = new InventoryInput(json);
			handler.processInventoryData();
			break;
		}
		case "upload": {
			FileCollectorHandler handler = init(factory.getFileCollectorImpl(), reqObj);
			List<DcInput> files = new ArrayList<>();
			for (Object file : new JSONArray(body)) {
				JSONObject json = (JSONObject) file;
				files.add(new DcInput(json.optString("fileName"), json.getLong("dcTime"), json.get("dcJson").toString()));
			}
			handler.fcInput = new FcInput(files);
			handler.parse();
			net.sf.json.JSONArray actions = handler.getConsolidatedWMSRequests();
			answer.put("actions", actions == null ? null : new JSONArray(actions.toString()));
			break;
		}
		case "status": {
			StatusUpdateHandler handler = init(factory.getStatusUpdateImpl(), reqObj);
			String time = req.getParameter("time");
			long statusTime = time == null ? System.currentTimeMillis() : Long.parseLong(time);
			String type = String.valueOf(req.getParameter("type"));
			if (type.equals("serverdown")) {
				handler.updateServerDown(statusTime, req);
			} else if (type.equals("agentdown")) {
				handler.updateAgentServiceDown(statusTime, req);
			} else {
				handler.updateHeartbeatTime(statusTime);
			}
			AgentUpgradeObject upgrade = handler.getAgentUpgradeReq(reqObj.getAgentKey());
			if (upgrade != null) {
				answer.put("upgrade", new JSONObject().put("url", upgrade.getUrl()).put("checksums", upgrade.getChecksums()));
				handler.updateAgentUpgradeSentTime(System.currentTimeMillis());
			}
			String actions = handler.getConsolidatedWMSRequests();
			if (actions != null) {
				answer.put("actions", new JSONArray(actions));
				handler.removeConsolidatedRequests();
			}
			if (handler.isFailoverDomainUpdateAllowed()) {
				answer.put("primaryHost", handler.getPrimaryHost());
			}
			break;
		}
		case "configuration":
			return new JSONObject(this.<ConfigurationServletHandler>init(factory.getConfigurationServletImpl(), reqObj).getConfigurationInfo().toString());
		case "discovery":
			this.<ChildDiscoveryServletHandler>init(factory.getChildDiscoveryServletImpl(), reqObj).addProcessAndServices(body);
			break;
		case "statusaction":
			answer.put("action", this.<StatusActionCheckHandler>init(factory.getStatusActionCheckImpl(), reqObj).getActionType());
			break;
		case "agentconfig": {
			AgentConfigurationServletHandler handler = init(factory.getAgentConfigurationServletImpl(), reqObj);
			answer.put("primaryHost", handler.getPrimaryHost());
			answer.put("failoverDomainUpdateAllowed", handler.isFailoverDomainUpdateAllowed());
			answer.put("failoverHosts", handler.getFailoverHosts());
			answer.put("selectedMetrics", handler.getSelectedMetrics());
			handler.doPostProcessingActions(req, resp);
			break;
		}
		default: {
			WMSResponseServletHandler handler = init(factory.getWMSResponseServletImpl(), reqObj);
			for (Object ack : new JSONArray(body)) {
				handler.processWMSAcknowledgement(((JSONObject) ack).getInt("requestId"), (JSONObject) ack);
			}
		}
		}
		return answer.put("status", "SUCCESS");
	}

	@SuppressWarnings("unchecked")
	private <T extends AgentRequestHandler> T init(ServerAgentRequestInterface handler, AgentRequestObject reqObj) {
		T typed = (T) handler;
		typed.agentReqObject = reqObj;
		return typed;
	}
}
