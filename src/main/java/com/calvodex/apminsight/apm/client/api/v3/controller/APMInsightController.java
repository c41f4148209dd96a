/*
 * Exposes the APM Insight REST endpoints under /apminsight, each guarded by the role list in its
 * RolesAllowed annotation. Most handlers take the caller's APMUser from the SecurityContext and
 * hand the path, query or form values to APMInsightService, either through the instance field or
 * through its static methods. They then wrap the result in an APMAPIResponseDTO that is returned
 * with status 200. The manage and unmanage endpoints add an operator check driven by global
 * configuration flags. The add-monitor status endpoint reads shared static maps in
 * APMInsightAPMConstants and removes the start and end entries it matches, so a polling client
 * sees each of those signals only once.
 */
package com.calvodex.apminsight.apm.client.api.v3.controller;

import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.apminsight.apm.addmonitor.APMInsightAddMonitorUtil;
import com.calvodex.apminsight.apm.client.api.v3.model.APMInsightUserPrefDTO;
import com.calvodex.apminsight.apm.client.api.v3.response.APMInsightErrorCode;
import com.calvodex.apminsight.apm.client.api.v3.service.APMInsightService;
import com.calvodex.apminsight.apm.util.APMInsightAPMConstants;
import com.calvodex.apminsight.apm.util.APMInsightServerUtil;
import com.calvodex.apminsight.apm.util.ApmInsightLicenseUtil;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.dto.APMInsightAddMonitorDTO;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

/**
 * Every handler path below is relative to this /apminsight root, and none of the handlers keeps
 * per-request state in fields.
 */
@Path("/apminsight")
public class APMInsightController {

	/**
	 * A single service object is created per controller instance and reused by every
	 * instance-method call on it; several handlers instead call static methods on
	 * APMInsightService and do not touch this field.
	 */
	APMInsightService apminsightService = new APMInsightService();

	@GET
	@Path("/licensekey")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN"})
	public Response getLicenseKey(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		// Only ADMIN may read this, because the same insight key is handed to agents during setup
		// (see getSetUpDetails).
		JSONObject licenseKeyJsonObject = new JSONObject();
		licenseKeyJsonObject.put("licenseKey", Constants.getInsightKey());
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		responseDTO.setData(licenseKeyJsonObject);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	
	@GET
	@Path("/checkLicense")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN","USERS","DEMO","OPERATOR","ENTERPRISEADMIN","DELEGATEDADMIN"})
	public Response CheckLicenseKey(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		// Builds a flat JSON map with one boolean per basic agent type, plus a count of failures
		// and an add-monitor flag, all in the same object.
		JSONObject responseObject = new JSONObject();
		String[] agentTypes = APMInsightAPMConstants.BASIC_AGENT_TYPES;
		int totalUnlicensedAddons = 0;
		ApmInsightLicenseUtil licenseUtil = new ApmInsightLicenseUtil();
		// Each agent type is checked on its own, and only an exact LICENSE_OK counts as licensed.
		// For example, if two of the types return any other code, both map to false and
		// totalUnlicensedAddons ends at 2.
		for(String agentType : agentTypes) {
			ResponseCode response = licenseUtil.isLicenseOK(agentType, false);
			if(response.equals(ResponseCode.LICENSE_OK)) {
				responseObject.put(agentType, true);
			}
			else {
				totalUnlicensedAddons++;
				responseObject.put(agentType, false);
			}
		}
		// Adding a monitor is reported as allowed only when both the data-collection check and the
		// plugin check for "APM-Insight-Instance" pass; either one failing gives false.
		boolean isaddMonitorAllowed = DataCollectionControllerUtil.isallowed() && PluginUtil.isallowedForOPMPlus("APM-Insight-Instance");
		responseObject.put("totalUnlicensedAddons", totalUnlicensedAddons);
		responseObject.put("isaddMonitorAllowed", isaddMonitorAllowed);
		
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		responseDTO.setData(responseObject);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@POST
	@Path("/{appOrIns}/{resourceId}/manage")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "DELEGATEDADMIN", "OPERATOR"})
	public Response manage(@PathParam("appOrIns") String appOrIns, @PathParam("resourceId") Long resourceId, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		// The principal is cast straight to APMUser, so this relies on the security layer
		// installing that type.
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		String requestUserRole = apmUser.getRole();

		// An OPERATOR is refused only when both flags are false; if either allowOperatorManage or
		// allowOperatorUnmanageAndReset is true, the operator gets through. ADMIN and
		// DELEGATEDADMIN skip the check entirely.
		if (requestUserRole.equals("OPERATOR") && (!DBUtil.getGlobalConfigValueasBoolean("allowOperatorManage") && !DBUtil.getGlobalConfigValueasBoolean("allowOperatorUnmanageAndReset"))) {
			throw new APMAPIException(Response.Status.FORBIDDEN, APMInsightErrorCode.USER_UNAUTHORIZED_TO_UNMANAGE);
		}
		// The service receives the whole request rather than the bound resourceId, so any resource
		// lookup happens inside the service from the request itself.
		apminsightService.manage(appOrIns, request);
		return Response.status(Response.Status.OK).build();
	}

	@POST
	@Path("/{appOrIns}/{resourceId}/unmanage")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "DELEGATEDADMIN", "OPERATOR"})
	public Response unmanage(@PathParam("appOrIns") String appOrIns, @PathParam("resourceId") Long resourceId, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		// Uses the same role lookup as manage, so the same principal-type requirement applies.
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		String requestUserRole = apmUser.getRole();
		
		// This is the same pair of flags and the same error code as manage, so enabling either
		// flag opens both manage and unmanage to operators.
		if (requestUserRole.equals("OPERATOR") && (!DBUtil.getGlobalConfigValueasBoolean("allowOperatorManage") && !DBUtil.getGlobalConfigValueasBoolean("allowOperatorUnmanageAndReset"))) {
			throw new APMAPIException(Response.Status.FORBIDDEN, APMInsightErrorCode.USER_UNAUTHORIZED_TO_UNMANAGE);
		}
		// As with manage, the request is passed whole and resourceId is not forwarded.
		apminsightService.unManage(appOrIns, request);
		return Response.status(Response.Status.OK).build();
	}
	
	@DELETE
	@Path("/{appOrIns}/{resourceId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "DELEGATEDADMIN"})
	public Response delete(@PathParam("appOrIns") String appOrIns, @PathParam("resourceId") Long resourceId, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		// No operator check is needed here because OPERATOR is not in the allowed roles for
		// delete.
		apminsightService.delete(appOrIns, request);
		return Response.status(Response.Status.OK).build();
	}

	@GET
	@Path("/{appOrIns}/{resourceId}/info")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN", "OPERATOR", "USERS", "DEMO"})
	public Response getAllData(@PathParam("appOrIns") String appOrIns, @PathParam("resourceId") Long resourceId, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		// The caller's principal is passed along with the path values, and whatever the service
		// returns becomes the data of the response.
		responseDTO.setData(apminsightService.getAllData(apmUser, appOrIns, resourceId));
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@GET
	@Path("/{appOrIns}/{resourceId}/actions")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "DELEGATEDADMIN", "OPERATOR"})
	public Response getActionDetails(@PathParam("appOrIns") String appOrIns, @PathParam("resourceId") Long resourceId, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		// Operators may read actions even when they are barred from manage and unmanage, because
		// only the role list guards this endpoint.
		responseDTO.setData(apminsightService.getActions(apmUser, appOrIns, resourceId));
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@PUT
	@Path("/{appOrIns}/{resourceId}/agent/dismiss-alert")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "DELEGATEDADMIN"})
	public Response dismissOldAgentUpgradeMsg(@PathParam("appOrIns") String appOrIns, @PathParam("resourceId") Long resourceId, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// The response body is an empty DTO; success is signalled only by the 200 status.
		apminsightService.dismissOldAgentUpgradeMsg(appOrIns,resourceId);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}


	@GET
	@Path("/info/{type}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN", "DEMO", "DELEGATEDADMIN", "OPERATOR", "USERS"})
	public APMAPIResponseDTO getAPMInsightDetails(@PathParam("type") String resType, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		// Returns the DTO directly instead of a Response, so JAX-RS serialises it with the default
		// 200 status.
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		responseDTO.setData(apminsightService.getAPMInsightInfo(resType, apmUser));
		return responseDTO;
	}

	@GET
	@Path("/home/cache")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN", "DEMO", "DELEGATEDADMIN", "OPERATOR", "USERS"})
	public APMAPIResponseDTO getapminsightHomeCache(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		// Also returns the DTO directly; the data is built for the calling user's home view.
		responseDTO.setData(apminsightService.getCacheInfoforHome(apmUser));
		return responseDTO;
	}

	@PUT
	@Path("/view")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN", "DEMO", "DELEGATEDADMIN", "OPERATOR", "USERS"})
	public Response updateApmHomeView(@Context SecurityContext securityContext, @Context HttpServletRequest request, @FormParam("view") String view) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// If the form has no "view" field, JAX-RS passes null into the service.
		Map<String, String> response = apminsightService.updateApmView(view);
		responseDTO.setData(response);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@PUT
	@Path("/config")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN", "OPERATOR", "USERS"})
	public Response updateApmConfig(@Context SecurityContext securityContext, @Context HttpServletRequest request, @FormParam("configName") String updateConfigName) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// The boolean result from the service is sent back as the data value, so the client reads
		// it as the outcome.
		boolean response = apminsightService.updateConfig(updateConfigName);
		responseDTO.setData(response);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@GET
	@Path("/list/{app_or_ins}/{timePeriod}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "DELEGATEDADMIN", "ENTERPRISEADMIN", "OPERATOR", "USERS", "DEMO"})
	public APMAPIResponseDTO fetchMonitorsFromAdminServer(@PathParam("app_or_ins") String app_or_ins, @PathParam("timePeriod") String timePeriod, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		// The path segment app_or_ins and the timePeriod string are passed through unparsed, and
		// the JSON the service builds becomes the data.
		JSONObject response = apminsightService.fetchMonitorsFromManagedServers(app_or_ins, timePeriod, apmUser);
		responseDTO.setData(response);
		return responseDTO;
	}


	@GET
	@Path("/{txn_or_tr}/table/columns")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "USERS", "DEMO", "OPERATOR", "ENTERPRISEADMIN","DELEGATEDADMIN"})
	public Response getColumnValues(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException {

		// The {txn_or_tr} segment is matched but not bound to any parameter, so both values reach
		// the same handler and get the same column metrics.
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		responseDTO.setData(apminsightService.fetchColumnMetrics());
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@PUT
	@Path("/{txn_or_tr}/table/columns")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN"})
	public Response setColumnValues(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException {

		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// The multipart request is handed over whole, so the service does the form parsing; this
		// PUT shares its path with the GET above and is limited to ADMIN and ENTERPRISEADMIN.
		apminsightService.setColumnMetrics(request);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	
	@PUT
    @Path("/service-map/config/limit")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @RolesAllowed({"ADMIN", "ENTERPRISEADMIN"})
    public Response setServiceMapLimit(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException {

        APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
        // Writing the service-map limit is restricted to administrators, while the GET on the same
        // path is open to every role.
        apminsightService.setMapLimit(request);
        return Response.status(Response.Status.OK).entity(responseDTO).build();
    }
	
	@GET
    @Path("/service-map/config/limit")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"ADMIN", "USERS", "DEMO", "OPERATOR", "ENTERPRISEADMIN","DELEGATEDADMIN"})
    public Response fetchserviceMapLimit(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException {

        APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// The limit comes back as a string map built by the service.
		Map<String, String> response = apminsightService.fetchServiceMapLimit();
		responseDTO.setData(response);
        return Response.status(Response.Status.OK).entity(responseDTO).build();
    }

	@GET
	@Path("/{resourceId}/poll-time")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "USERS", "DEMO", "OPERATOR", "ENTERPRISEADMIN","DELEGATEDADMIN"})
	public Response lastCommunTime(@PathParam("resourceId") Long resourceId,@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// The last-communication time is looked up by resourceId through a static service call.
		responseDTO.setData(APMInsightService.fetchLastCommTime(resourceId));
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	
	@POST
	@Path("/user-pref")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({MediaType.APPLICATION_JSON})
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN"})
	public Response setUserPreference(APMInsightUserPrefDTO userPreference) throws Exception
	{
		// The whole preference DTO is serialised to JSON with Jackson and stored under one global
		// config key. Because the key carries no user, each save replaces the previous value for
		// everyone, and a serialisation failure escapes as an Exception.
		ObjectMapper objectMapper = new ObjectMapper();
		DBUtil.insertOrUpdateGlobalConfigValue("am.apminsight.home.user-pref", objectMapper.writeValueAsString(userPreference));
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	
	@POST
	@Path("/snapshot")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({MediaType.MULTIPART_FORM_DATA,MediaType.APPLICATION_JSON})
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN","USERS", "DELEGATEDADMIN"})
	public Response sendSnapShot(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		// The raw request, in multipart or JSON form, goes to a static service method that reads
		// the upload itself; the reply carries no data.
		APMInsightService.uploadSnapShot(request);
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@GET
	@Path("/{resourceId}/txn/events/summary")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({MediaType.MULTIPART_FORM_DATA,MediaType.APPLICATION_JSON})
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN"})
	public Response processDasboardData(@PathParam(value = "resourceId") Long resourceId, @QueryParam("startTime")  long startTime,@QueryParam("endTime")  long endTime,@QueryParam("timePeriod")  Integer timePeriod,@QueryParam("isDetails") boolean isDetailsRequest,@QueryParam("isKeyTxn") boolean isKeyTxn,@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
	{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// The query parameters are primitive longs and booleans, so a missing one arrives as 0 or
		// false, while a missing timePeriod is a null Integer. For example, omitting startTime and
		// endTime gives a filter of start_time 0 and end_time 0.
		JSONObject filterObj = new JSONObject();
		filterObj.put("start_time", startTime);
		filterObj.put("end_time", endTime);
		responseDTO.setData(APMInsightService.getTxnDataMap(resourceId,timePeriod,isDetailsRequest,filterObj,isKeyTxn));
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	
	@GET
	@Path("/inventory")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN", "ENTERPRISEADMIN", "USERS", "DELEGATEDADMIN", "OPERATOR"})
	public Response getInventoryData(@Context SecurityContext securityContext) throws Exception {
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		responseDTO.setData(APMInsightService.getInventoryData(apmUser));
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	@GET
	@Path("/{agentType}/setupdetails")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN"})
	public Response getSetUpDetails(@PathParam("agentType") String agentType) {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		Map<String, String> setupDetails = new HashMap<>();
		// The host is resolved with an empty-string argument, and the key is the same one
		// getLicenseKey returns.
		setupDetails.put("host", APMInsightServerUtil.getAPMHostDetails(""));
		setupDetails.put("licenseKey", Constants.getInsightKey());
		// The file-status entries are joined with commas into one string, so a result of ["a","b"]
		// is sent as "a,b".
		setupDetails.put("agentFileStatus", String.join(",", APMInsightAddMonitorUtil.getFileStatus(agentType)));
		responseDTO.setData(setupDetails);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@POST
	@Path("/add-monitor/script")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
	@RolesAllowed({"ADMIN"})
	public Response GenerateScriptFile(APMInsightAddMonitorDTO addMonitorConfig) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// The JSON or multipart body is bound to APMInsightAddMonitorDTO, and the service builds
		// the script data from it.
		responseDTO.setData(APMInsightService.prepareScriptFile(addMonitorConfig));
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	@POST
	@Path("/add-monitor/status")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"ADMIN"})
	public Response checkAddMoStatus(@Context HttpServletRequest request) throws APMAPIException {
		// Both values come from request parameters rather than annotations, so either one may be
		// null when it is not sent.
		String agentType = request.getParameter("agentType");
		String instanceName = request.getParameter("instanceName");
		Map<String, String> monitorStatus = new HashMap<>();
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		// The start map lists, per agent type, the instance names whose script has started; this
		// block reports and consumes a matching entry.
		if (APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.containsKey(agentType)) {
			List<String> completeInstanceList = APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.get(agentType);
			// For DOTNET the instance name is ignored: the whole entry is removed, so the first
			// poll for any instance reports started and later polls do not.
			if (agentType.equals("DOTNET")) {
				monitorStatus.put("scriptExectionStarted", "true");//No I18N
				APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.remove(agentType);
			}
			else if (completeInstanceList.contains(instanceName)) {
				monitorStatus.put("scriptExectionStarted", "true");//No I18N
				// Because instanceName is a String, remove(Object) drops the first equal element
				// rather than an index. That makes "started" a one-time signal for this instance,
				// and the put writes the same list back under its key.
				completeInstanceList.remove(instanceName);
				APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.put(agentType, completeInstanceList);
			}
		}
		// The end map works exactly like the start map, so "ended" is also reported once per
		// instance, or once per agent type for DOTNET.
		if (APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.containsKey(agentType)) {
			List<String> completeInstanceList = APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.get(agentType);
			if (agentType.equals("DOTNET")) {
				monitorStatus.put("scriptExectionEnded", "true");//No I18N
				APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.remove(agentType);
			}
			else if (completeInstanceList.contains(instanceName)) {
				monitorStatus.put("scriptExectionEnded", "true");//No I18N
				completeInstanceList.remove(instanceName);
				APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.put(agentType, completeInstanceList);
			}
		}

		// Unlike the start and end maps, nothing is removed here, so once an instance is recorded
		// every later poll reports monAddition together with the stored instanceId.
		if (APMInsightAPMConstants.ADDMONITOR_MONITOR_ADD_CACHE_MAP.containsKey(agentType)) {
			Map<String, String> completeInstanceList = APMInsightAPMConstants.ADDMONITOR_MONITOR_ADD_CACHE_MAP.get(agentType);
			if (completeInstanceList.containsKey(instanceName)) {
				monitorStatus.put("monAddition", "true");//No I18N
				monitorStatus.put("instanceId", completeInstanceList.get(instanceName));
			}
		}
		// Only the flags that matched are present; if nothing matched, the data is an empty map
		// and the client keeps polling.
		responseDTO.setData(monitorStatus);
		return Response.status(Response.Status.OK).entity(responseDTO).build();

	}

}
