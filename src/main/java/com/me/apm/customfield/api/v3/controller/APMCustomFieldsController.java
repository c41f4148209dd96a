/*
 * Exposes a GET endpoint that lists custom field definitions as JSON. It takes the caller's
 * APMUser from the security context and passes it, with the bound query parameters, to
 * APMCustomFieldsService. The service's response is then wrapped in a 200.
 */
package com.me.apm.customfield.api.v3.controller;

import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.customfield.api.v3.model.ListCustomFieldsRequestDTO;
import com.me.apm.customfield.api.v3.service.APMCustomFieldsService;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/customfields")
@Produces("application/json")
public class APMCustomFieldsController {
   /**
    * One service instance per controller instance; the service declares no fields, so calls share
    * no state through it.
    */
   APMCustomFieldsService customFieldsService = new APMCustomFieldsService();

   @GET
   @Path("")
   @RolesAllowed({"ADMIN","ENTERPRISEADMIN", "OPERATOR", "USERS", "DEMO","DELEGATEDADMIN"})
   public Response listCustomFields(@BeanParam ListCustomFieldsRequestDTO requestParams,@Context SecurityContext securityContext, @Context HttpServletRequest request) throws Exception {
      // The cast assumes the security layer installed an APMUser as the principal.
      APMUser userDetails = (APMUser) securityContext.getUserPrincipal();
      APMAPIResponseDTO responseDTO =  customFieldsService.getCustomFields(requestParams, userDetails);
      return Response.status(Response.Status.OK).entity(responseDTO).build();
   }
}
