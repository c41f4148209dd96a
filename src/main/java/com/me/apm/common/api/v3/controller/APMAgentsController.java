/*
 * Serves the REST endpoints for server agents: installation details, the deployed-agent list,
 * per-agent manage, unmanage and upgrade actions, bulk deletion, per-agent logs and JSON, and PDF
 * or Excel reports. Each endpoint hands the work to the one APMAgentsService held by the
 * controller and wraps the result in an APMAPIResponseDTO or a JAX-RS Response. Only the admin
 * roles may call the action and delete endpoints, while the read endpoints also admit operator,
 * user and demo roles. Report endpoints first have the service build the whole document into an
 * in-memory byte buffer, then stream those bytes as the response body.
 */
package com.me.apm.common.api.v3.controller;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.lowagie.text.DocumentException;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.common.api.v3.model.APMAgentDetails;
import com.me.apm.common.api.v3.model.APMAgentsDTO;
import com.me.apm.common.api.v3.service.APMAgentsService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("")
@Produces({"application/json"})
public class APMAgentsController {
    // Created with the controller and shared by every endpoint of that instance; nothing injects
    // or replaces it.
    APMAgentsService apmAgentsService = new APMAgentsService();
    @GET
    @Path("detail")
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","OPERATOR","USERS","DEMO","DELEGATEDADMIN"})
    public APMAPIResponseDTO getAgentInstallationDetails(){
        // Only the data part is filled; the message is left unset.
        APMAPIResponseDTO responseDTO=new APMAPIResponseDTO();
        responseDTO.setData(apmAgentsService.getAgentInstallationDetails());
        return responseDTO;
    }
    @GET
    @Path("server")
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","OPERATOR","USERS","DEMO","DELEGATEDADMIN"})
    public APMAPIResponseDTO getAgentsDeployed(@Context HttpServletRequest httpRequest) throws APMAPIException {
        // The service builds the complete response DTO from the request, and its APMAPIException
        // propagates unchanged.
        return apmAgentsService.getDeployedAgentsDetails(httpRequest);
    }
    // The action name is lower-cased before matching, so "Manage" or "UPGRADE" are accepted; a
    // recognised action returns 200 even when the service reports failure, and only the message
    // differs.
    @POST
    @Path("server/{AgentKey}/{actionType}")
    @Produces({"application/json"})
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","DELEGATEDADMIN"})
    public Response processAgentAction(@PathParam("AgentKey") long agentKey, @PathParam("actionType") String actionType) throws APMAPIException {

        APMAPIResponseDTO responseDTO=new APMAPIResponseDTO();
        String hostName = null;
        // The host name is looked up before the action so the message can name the host; it stays
        // null when no agent info exists for the key.
        hostName = ServerAgentUtil.getAgentInfo(agentKey) != null ? ServerAgentUtil.getAgentInfo(agentKey).getHostName() : null;
        switch (actionType.toLowerCase()) {
            case "manage":
                // A false result from manage or unmanage gets the generic no-agent message, which
                // carries no host name.
                if (apmAgentsService.manageAPMAgentDetails(agentKey)) {
                    responseDTO.setMessage(FormatUtil.getString("am.webclient.server.agent.action.manage.message",new String[]{hostName}));
                } else {
                    responseDTO.setMessage(FormatUtil.getString("am.webclient.server.agent.deploy.noagent"));
                }
                break;

            case "unmanage":
                if (apmAgentsService.unmanageAPMAgentDetails(agentKey)) {
                    responseDTO.setMessage(FormatUtil.getString("am.webclient.server.agent.action.unmanage.message",new String[]{hostName}));
                } else {
                    responseDTO.setMessage(FormatUtil.getString("am.webclient.server.agent.deploy.noagent"));
                }
                break;

            case "upgrade":
                // Unlike manage and unmanage, a failed upgrade reports an error message that still
                // names the host.
                if (apmAgentsService.upgradeAPMAgentDetails(agentKey)) {
                    responseDTO.setMessage(FormatUtil.getString("am.webclient.server.agent.action.upgrade.message",new String[]{hostName}));
                } else {
                    responseDTO.setMessage(FormatUtil.getString("am.webclient.server.agent.action.upgrade.errorMessage",new String[]{hostName}));
                }
                break;

            default:
                // Thrown rather than returned, so the status comes from how APMAPIException is
                // mapped, given here as the string form of BAD_REQUEST.
                throw new APMAPIException(String.valueOf(Response.Status.BAD_REQUEST),"Invalid action type");
        }
        // Reached only for the three recognised actions.
        return Response.status(Response.Status.OK).entity(responseDTO).build();

    }
    @DELETE
    @Path("server")
    @Produces({"application/json"})
    @Consumes("application/json")
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","DELEGATEDADMIN"})
    public Response deleteDeployedAgents(APMAgentsDTO request, @Context HttpServletRequest httpRequest) throws APMAPIException {
        // Check if request or its agent IDs are null/empty
        if (request == null || request.getAgentIds() == null || request.getAgentIds().isEmpty()) {
            // This early error returns a plain text entity, not an APMAPIResponseDTO.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("No agent IDs provided").build();
        }
        APMAPIResponseDTO responseDTO=new APMAPIResponseDTO();
        ArrayList<APMAgentDetails> deployedAgents = new ArrayList<>();
        // The service fills the passed list in place; only the agent keys of the filled entries
        // are used below.
        apmAgentsService.getDeployedAgentsDetailsFromDB(httpRequest,deployedAgents,null, 4L);
        // Extract agent keys from deployedAgents into a Set for quick lookup
        Set<String> validAgentKeys = deployedAgents.stream()
                .map(agent -> String.valueOf(agent.getAgentKey()))
                .collect(Collectors.toSet());
        // Requested IDs are matched as trimmed strings against String.valueOf of each long key, so
        // " 12 " matches key 12 but "012" does not, because the set holds "12".
        List<String> agentKeys=request.getAgentIds();
        List<String> failedDeletions = new ArrayList<>();
        String hostName = null;
        // Keys are handled in order, and an invalid key ends the request at once; keys earlier in
        // the list stay deleted. For IDs [5, 99] where 99 is not deployed, 5 is deleted and then a
        // 400 naming the host of 99 is returned.
        for (String agentKey : agentKeys) {
            try {
            // For a non-numeric ID, parseLong throws before hostName is reassigned, so the catch
            // below uses the value left from the previous ID, or null for the first.
            hostName = ServerAgentUtil.getAgentInfo(Long.parseLong(agentKey.trim())) != null ? ServerAgentUtil.getAgentInfo(Long.parseLong(agentKey.trim())).getHostName() : null;
            // Check if agentKey is in the deployedAgents list
            if (!validAgentKeys.contains(agentKey.trim())) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("Invalid agent: "+hostName).build();
            }

            // Perform the deletion
                boolean isDeleted = apmAgentsService.deleteAPMAgentDetails(agentKey.trim());

                // A failed deletion does not stop the loop; its key is kept so every failure can
                // be reported together.
                if (!isDeleted) {
                    failedDeletions.add(agentKey.trim()); // Add to the failed list
                }
            } catch (NumberFormatException e) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("Invalid agent: "+hostName).build();
            }
        }
        // The request succeeds with 200 either way; only the message shows whether any deletion
        // failed.
        if(failedDeletions.isEmpty()) {
            responseDTO.setMessage(FormatUtil.getString("am.webclient.server.agent.action.delete.multiple.message"));
        }else {
            // Failed keys are joined with a comma and a space, so failures of 7 and 9 give "7, 9"
            // in the message.
            responseDTO.setMessage(FormatUtil.getString("am.webclient.server.agent.action.delete.multiple.failed.message", new String[]{String.join(", ", failedDeletions)}));
        }
        return Response.status(Response.Status.OK).entity(responseDTO).build();
    }
    // The numeric status from the path is passed straight to the service, which uses it when
    // building the report.
    @GET
    @Path("server/report/pdf/{Status}")
    @Produces({"application/pdf"})
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","OPERATOR","USERS","DEMO","DELEGATEDADMIN"})
    public Response generatePdfReport(@PathParam("Status") long status, @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse){
        try {
            // The whole report is built here, before any bytes are sent, so errors while building
            // can still become an error response.
            ByteArrayOutputStream byteArrayOutputStream = apmAgentsService.generateReportForDeployedAgents(httpRequest,httpResponse,"pdf",status);
            // The lambda runs later, when JAX-RS writes the body after this method has returned;
            // by then the status is already 200, so write errors can only be logged.
            return Response.ok((StreamingOutput) output -> {
                try {
                    output.write(byteArrayOutputStream.toByteArray());
                    output.flush();
                } catch (DocumentException | IOException e) {
                    AMLog.serverAgentErr("Error generating PDF report output",e);
                } finally {
                    try {
                        // Closing a ByteArrayOutputStream frees nothing, but it keeps the cleanup
                        // the same as the Excel endpoints.
                        byteArrayOutputStream.close(); // Clean up the stream
                    } catch (IOException e) {
                        AMLog.serverAgentErr("Error closing byte array output stream",e);
                    }
                }
            }).header("Content-Type", "application/pdf").build();
        } catch (APMAPIException e) {
            // APMAPIException carries its own HTTP status, which is sent back with the exception
            // message as the body.
            return Response.status(e.getHttpStatus()).entity(e.getMessage()).build();
        } catch (Exception e) {
            AMLog.serverAgentErr("Error generating PDF report",e);
            // Any other failure while building is logged and answered with 500 and a fixed text.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error generating PDF report").build();
        }

    }
    // Same flow as the PDF report, with the format argument "excel" and the Excel content type.
    @GET
    @Path("server/report/excel/{Status}")
    @Produces({"application/vnd.ms-excel"})
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","OPERATOR","USERS","DEMO","DELEGATEDADMIN"})
    public Response generateExcelReport(@PathParam("Status") long status, @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse) {
        try {
            // The same status filter is passed to the service as for the PDF report.
            ByteArrayOutputStream byteArrayOutputStream = apmAgentsService.generateReportForDeployedAgents(httpRequest,httpResponse,"excel",status);
            // Return the Excel report as a response
            return Response.ok((StreamingOutput) output -> {
                try {
                    output.write(byteArrayOutputStream.toByteArray());
                    output.flush();
                } catch (DocumentException | IOException e) {
                    AMLog.serverAgentErr("Error generating Excel report output",e);
                } finally {
                    try {
                        // The buffer is null-checked before closing here, but not in the PDF
                        // lambdas.
                        if(byteArrayOutputStream != null) {
                            byteArrayOutputStream.close(); // Clean up the stream
                        }
                    } catch (IOException e) {
                        AMLog.serverAgentErr("Error closing byte array output stream",e);
                    }
                }
            }).header("Content-Type", "application/vnd.ms-excel").build();
        } catch (APMAPIException e) {
            // The status comes from the exception, as in the PDF report.
            return Response.status(e.getHttpStatus()).entity(e.getMessage()).build();
        } catch (Exception e) {
            AMLog.serverAgentErr("Error generating Excel report",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error generating Excel report").build();
        }
    }
    // Returns the service's log data for one agent in the data field; an APMAPIException from the
    // service reaches the caller unchanged.
    @GET
    @Path("logs/{AgentKey}")
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","OPERATOR","USERS","DEMO","DELEGATEDADMIN"})
    public APMAPIResponseDTO getAgentsLogs(@PathParam("AgentKey") long agentKey) throws APMAPIException {
        APMAPIResponseDTO responseDTO=new APMAPIResponseDTO();
        responseDTO.setData(apmAgentsService.getAgentsLogs(agentKey));
        return responseDTO;
    }
    @GET
    @Path("json/{AgentKey}/{CollectionTime}")
    @Produces({"application/json"})
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","OPERATOR","USERS","DEMO","DELEGATEDADMIN"})
    public APMAPIResponseDTO getAgentsJSON(@PathParam("AgentKey") long agentKey,@PathParam("CollectionTime") long collectionTime) throws APMAPIException {
        APMAPIResponseDTO responseDTO=new APMAPIResponseDTO();
        // Both path values are passed to the service unchanged; the key and the collection time
        // together select which JSON is returned.
        responseDTO.setData(apmAgentsService.getAgentsJson(agentKey,collectionTime));
        return responseDTO;
    }

    // Unlike the deployed-agent report, the logs report takes no request, only the response and
    // the agent key.
    @GET
    @Path("logs/report/pdf/{AgentKey}")
    @Produces({"application/pdf"})
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","OPERATOR","USERS","DEMO","DELEGATEDADMIN"})
    public Response generatePdfLogs(@PathParam("AgentKey") long agentKey, @Context HttpServletResponse httpResponse){
        try {
            // The logs report is built in full before streaming, so build errors map to the
            // catches below.
            ByteArrayOutputStream byteArrayOutputStream = apmAgentsService.generateReportForAgentLogs(httpResponse,"pdf",agentKey);
            return Response.ok((StreamingOutput) output -> {
                try {
                    // Write or flush errors that occur during streaming are only logged, because
                    // the 200 status has already been chosen.
                    output.write(byteArrayOutputStream.toByteArray());
                    output.flush();
                } catch (DocumentException | IOException e) {
                    AMLog.serverAgentErr("Error generating PDF logs report output",e);
                } finally {
                    try {
                        byteArrayOutputStream.close(); // Clean up the stream
                    } catch (IOException e) {
                        AMLog.serverAgentErr("Error closing byte array output stream",e);
                    }
                }
            }).header("Content-Type", "application/pdf").build();
        } catch (APMAPIException e) {
            // The service's HTTP status and message are returned as a plain body rather than a
            // DTO.
            return Response.status(e.getHttpStatus()).entity(e.getMessage()).build();
        } catch (Exception e) {
            AMLog.serverAgentErr("Error generating PDF logs report",e);
            // A generic failure is logged with its cause, and the client gets a 500 with a fixed
            // text.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error generating PDF report").build();
        }

    }
    @GET
    @Path("logs/report/excel/{AgentKey}")
    @Produces({"application/vnd.ms-excel"})
    @RolesAllowed({"ADMIN","ENTERPRISEADMIN","OPERATOR","USERS","DEMO","DELEGATEDADMIN"})
    public Response generateExcelLogs(@PathParam("AgentKey") long agentKey, @Context HttpServletResponse httpResponse) {
        try {
            // Same flow as the PDF logs report, with the format argument "excel" and the Excel
            // content type.
            ByteArrayOutputStream byteArrayOutputStream = apmAgentsService.generateReportForAgentLogs(httpResponse,"excel",agentKey);
            return Response.ok((StreamingOutput) output -> {
                try {
                    output.write(byteArrayOutputStream.toByteArray());
                    output.flush();
                } catch (DocumentException | IOException e) {
                    AMLog.serverAgentErr("Error generating Excel logs report output",e);
                } finally {
                    try {
                        // The null check matches the Excel deployed-agent report.
                        if(byteArrayOutputStream!=null) {
                            byteArrayOutputStream.close(); // Clean up the stream
                        }
                    } catch (IOException e) {
                        AMLog.serverAgentErr("Error closing byte array output stream",e);
                    }
                }
            }).header("Content-Type", "application/vnd.ms-excel").build();
        } catch (APMAPIException e) {
            // The status and message come from the exception, as in the other report endpoints.
            return Response.status(e.getHttpStatus()).entity(e.getMessage()).build();
        } catch (Exception e) {
            AMLog.serverAgentErr("Error generating Excel logs report",e);
            // Any other failure gives a 500 with a fixed text after the cause is logged.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error generating Excel report").build();
        }
    }
}
