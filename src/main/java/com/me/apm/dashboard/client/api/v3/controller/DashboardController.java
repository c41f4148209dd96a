/*
 * Exposes REST endpoints under dashboards/app to read, create and update application dashboards
 * and to fetch a dashboard's info. Where a method needs the caller, it takes the APMUser from the
 * security context. Each method delegates to the static methods of DashboardApiService and wraps
 * the result in an APMAPIResponseDTO, and service failures arrive as APMAPIException. Editing,
 * creating and updating are limited to ADMIN and DELEGATEDADMIN, while the info endpoint also
 * admits OPERATOR, USERS and DEMO.
 */
package com.me.apm.dashboard.client.api.v3.controller;

import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.dashboard.client.api.v3.model.AppDashboardDTO;
import com.me.apm.dashboard.client.api.v3.service.DashboardApiService;
import com.me.apm.dashboard.server.model.ApplicationDashboardModel;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("dashboards")
public class DashboardController{

    /**
     * Get edit application dashboard
     * @param dashboardID ID of the dashboard item
     * @param securityContext the security context of the request
     * @param request the http servlet request
     * @return the response holding the dashboard details
     */
    @GET
    @Path("app/{dashboardID}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"ADMIN","DELEGATEDADMIN"})
    public APMAPIResponseDTO getEditDashboardDetails(@PathParam("dashboardID")int dashboardID, @Context SecurityContext securityContext, @Context HttpServletRequest request) throws Exception{
        APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
        ApplicationDashboardModel responseData= DashboardApiService.getApplicationDashboard(dashboardID,apmUser);
        APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
        responseDTO.setData(responseData);
        // The DTO is returned as a plain entity rather than a Response, so the container picks the
        // status, which is 200 for a non-null entity.
        return responseDTO;
    }

    /**
     * Create application dashboard
     */
    @POST
    @Path("app")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"ADMIN","DELEGATEDADMIN"})
    public Response createApplicationDashboard(@Context SecurityContext securityContext, @Context HttpServletRequest request, AppDashboardDTO appDashboardRequestDTO) throws Exception{
        APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
        APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
        // The new dashboard ID from the service becomes the data payload of a 201 Created
        // response.
        int dashboardID= DashboardApiService.createApplicationDashboard(appDashboardRequestDTO,apmUser);
        responseDTO.setData(dashboardID);
        return Response.status(Response.Status.CREATED).entity(responseDTO).build();
    }

    @PUT
    @Path("app/{dashboardID}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"ADMIN","DELEGATEDADMIN"})
    public Response updateApplicationDashboard(@PathParam("dashboardID")int dashboardID,@Context SecurityContext securityContext, @Context HttpServletRequest request,AppDashboardDTO requestDTO) throws Exception{
        APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
        // The path ID overwrites any ID in the body, so the update always targets the dashboard
        // named in the URL.
        requestDTO.setId(dashboardID);
        DashboardApiService.updateApplicationDashboard(requestDTO,apmUser);
        APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
        // The update yields no value, so the body is an empty response DTO with status 200.
        return Response.status(Response.Status.OK).entity(responseDTO).build();
    }

    @GET
    @Path("app/{dashboardID}/info")
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed({"ADMIN", "OPERATOR", "USERS", "DEMO","DELEGATEDADMIN"})
    public Response getApplicationDashboardInfo(@PathParam("dashboardID")int dashboardID,@Context SecurityContext securityContext, @Context HttpServletRequest request) throws APMAPIException
    {
        // Only the ID is passed; the caller's identity is not read here, and access depends solely
        // on the RolesAllowed list.
        ApplicationDashboardModel responseData= DashboardApiService.getApplicationDashboardInfo(dashboardID);
        APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
        responseDTO.setData(responseData);
        return Response.status(Response.Status.OK).entity(responseDTO).build();
    }
}
