/*
 * Answers a status report posted by an agent about adding a monitor, first checking the posted
 * license key and then the agent license for the given agent type. On success it records the
 * instance as "application:port" in one of two shared per-agent-type lists held in
 * APMInsightAPMConstants. A requestType of "start" uses the start map, and any other value uses
 * the end map. Every outcome, including a rejected key, is answered with a small JSON object.
 */
package com.calvodex.apminsight.apm.client.api.v3.controller;

import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.FormatUtil;
import com.calvodex.apminsight.apm.util.APMInsightAPMConstants;
import com.calvodex.apminsight.apm.util.ApmInsightLicenseUtil;
import com.calvodex.apminsight.common.response.ResponseCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APMInsightMoAddStatusServlet extends HttpServlet
{
	private static final long serialVersionUID = -5329130515312736396L;

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		  Map<String, String> responseObject = new HashMap<String, String>();
		  
		  // A missing key is caught by the null check and gets the same invalid-key error as a
		  // wrong one; the agent license is checked only after the key matches exactly.
		  String insightLicenseKey = request.getParameter("license.key");
		
		  if(insightLicenseKey != null && Constants.getInsightKey().equals(insightLicenseKey)) {
			  
			  String agentType = request.getParameter("agentType");
			  
			  ApmInsightLicenseUtil licenseCheck = new ApmInsightLicenseUtil();
	          ResponseCode agentResponse = licenseCheck.isLicenseOK(agentType, true);
	          // Any result other than LICENSE_OK puts that result's own message under "error", and
	          // nothing is recorded.
	          if (agentResponse == ResponseCode.LICENSE_OK){ 
	        	  responseObject.put("success", FormatUtil.getString("am.apminsight.addmonitor.addmostatus.licensekey.success"));
	        	  // Parameters are joined as they arrive, so applicationame "shop" with
	        	  // applicationport "8080" gives "shop:8080", and absent parameters give
	        	  // "null:null".
	        	  String instanceName = request.getParameter("applicationame") + ":" + request.getParameter("applicationport");
	        	  String requestType = request.getParameter("requestType");
	        	  // The match is exact and case-sensitive; "Start", an empty value or a missing
	        	  // requestType all go to the end map.
	        	  if("start".equals(requestType)) {
	        		  if(APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.containsKey(agentType)) {
	        			  List < String > agentWaitingCache = APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.get(agentType);
	        			  // Entries are appended to a list, so a repeated report for the same
	        			  // instance adds another copy of the same name.
	        			  agentWaitingCache.add(instanceName);
	        			  APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.put(agentType, agentWaitingCache);
	        		  }
	        		  else {
	        			  List < String > agentWaitingCache = new ArrayList< String >();
	        			  agentWaitingCache.add(instanceName);
	        			  APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.put(agentType, agentWaitingCache);
	        		  }
				  }
	        	  else {
	        		  if(APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.containsKey(agentType)) {
	        			  List < String > agentWaitingCache = APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.get(agentType);
	        			  agentWaitingCache.add(instanceName);
	        			  APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.put(agentType, agentWaitingCache);
	        		  }
	        		  else {
	        			  List < String > agentWaitingCache = new ArrayList< String >();
	        			  agentWaitingCache.add(instanceName);
	        			  APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.put(agentType, agentWaitingCache);
	        		  }
	        		  
	        	  }
				  
	          }
	          else {
	        	  responseObject.put("error", agentResponse.getResponseMessage());
	          }
			  
		  }
		  else {
			  responseObject.put("error", FormatUtil.getString("am.apminsight.addmonitor.addmostatus.licensekey.invalid"));
			  
			
		  }
		  // The body always holds exactly one key, either "success" or "error".
		  response.getWriter().write(new JSONObject(responseObject).toString());
		  return;
	}
}
