/*
 * Exposes three ADMIN-only endpoints under /rbm for recording browser steps. Each handler casts
 * the security principal to APMUser, takes its user id and passes it with the request values to
 * RBMService. The service result goes out as the data of an APMAPIResponseDTO with status 200.
 * Because the service returns errors as an "error" entry in the map, launch and update failures
 * also arrive as 200 responses.
 */
package com.me.apm.rbm.api.v3.controller;

import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.rbm.api.v3.model.RBMStepConfig;
import com.me.apm.rbm.api.v3.service.RBMService;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/rbm")
public class RBMController {

	/**
	 * Created with the controller, so every request served by one controller instance uses the
	 * same service, which in turn holds its own RBMDAO.
	 */
	RBMService rbmService = new RBMService();

	@GET
	@Path("/steps")
	@Produces("application/json")
	@RolesAllowed({"ADMIN"})
	public Response getRBMSteps(@QueryParam("domain") String domain, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException {
		// The user id taken here is what the service uses to build its per-user cache keys, so
		// requests from different users do not share recording state.
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		long userId = apmUser.getUserID();
		// The DAO's map is passed through without changes. Its shape depends on the domain query
		// parameter, which can be null if the caller omits it.
		Map rbmStepDetails = rbmService.getRBMSteps(userId, domain);
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		responseDTO.setData(rbmStepDetails);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}


	@POST
	@Path("/launch-recorder")
	@Produces("application/json")
	@RolesAllowed({"ADMIN"})
	public Response launchRecorder(@QueryParam("baseUrl") String baseUrl, @QueryParam("deviceType") String deviceType, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException {
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		long userId = apmUser.getUserID();
		// Launch must come before step updates for a recording. On success the map holds only
		// "rbmKey". On failure it holds only "error".
		Map<String, String> responseMap = rbmService.setRBMBaseUrlAndResolution(userId, baseUrl, deviceType);
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		responseDTO.setData(responseMap);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}


	@PUT
	@Produces("application/json")
	@Consumes({"application/x-www-form-urlencoded"})
	@Path("/step/{stepId}")
	@RolesAllowed({"ADMIN"})
	public Response updateRBMSteps(@Context SecurityContext securityContext, @PathParam("stepId") long stepId, @BeanParam  RBMStepConfig stepConfig, @Context HttpServletRequest request) throws APMAPIException {
		APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
		long userId = apmUser.getUserID();
		// The service edits the script cached under this user's id plus the domain carried in
		// stepConfig. An empty map means the update succeeded.
		Map<String, String> responseMap = rbmService.updateRBMStep(userId, stepId, stepConfig);
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		responseDTO.setData(responseMap);
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

}
