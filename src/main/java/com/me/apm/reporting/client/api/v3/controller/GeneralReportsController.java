/*
 * Serves REST endpoints for one category of general reports, fixed by the report type ID given to
 * the constructor. The endpoints list, delete, copy, create, preview, generate and export reports,
 * and also show and export alarm history. Each JSON handler builds an empty APMAPIResponseDTO,
 * passes its parameters to the shared APMReportsGeneralService, stores any result as the DTO's
 * data and answers 200. Most handlers also pass the report type ID so the service acts within that
 * category; preview, report export and the two history handlers do not. The export handlers get a
 * file path back from the service, resolve it through AMSecurityUtil, stream the file as an
 * attachment and then delete it.
 */
package com.me.apm.reporting.client.api.v3.controller;

import com.adventnet.appmanager.alarmreport.AlarmReportResponseDTO;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.reporting.client.api.v3.request.AlarmReportPreviewRequestParams;
import com.me.apm.reporting.client.api.v3.request.AlarmReportSaveRequestParams;
import com.me.apm.reporting.client.api.v3.request.GeneralReportCopyParams;
import com.me.apm.reporting.client.api.v3.service.APMReportsGeneralService;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@Path("/")
public class GeneralReportsController {

    /**
     * Report category this instance serves. It is assigned only in the constructor and is shared
     * by every request routed to this instance.
     */
    long reportTypeID;


    public GeneralReportsController(long reportTypeID) {
        this.reportTypeID = reportTypeID;
    }

    /**
     * Created when the controller object is constructed and used by every handler in it.
     */
    APMReportsGeneralService generalReportService  = new APMReportsGeneralService();

    @Path("/list-configuration")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getList(@Context HttpServletRequest httpServletRequest) throws APMAPIException{
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // A database failure here is answered with 500, as in the other endpoints of this class
        // that catch errors.
        try {
            // Only SQLException is caught, so any other exception from the list call propagates as
            // thrown.
            responseDTO.setData(generalReportService.getGeneralReportsList(this.reportTypeID));
        } catch (SQLException re) {
            // The original exception is not handed to APMAPIException, so this print is the only
            // record of its cause here.
            re.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteReport(@Context HttpServletRequest request, @FormParam("reportids") String reportids) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // reportids is passed to the service exactly as the form field arrived; this method
        // neither splits nor validates it, and success returns an empty DTO.
        generalReportService.deleteReport(reportids,reportTypeID);
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();

    }

    @Path("/{reportid}/copy")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyReport(@Context HttpServletRequest request,  @PathParam("reportid") long reportid) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // GET and POST share the copy path: this GET returns the source report's details within
        // this report type, and the POST below saves the copy.
        responseDTO.setData(generalReportService.getReportDetails(reportid,reportTypeID));
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();
    }
    
    @Path("/{reportid}/copy")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveCopyReport(@Context HttpServletRequest request, @PathParam("reportid") long reportid, @BeanParam GeneralReportCopyParams copyParams) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // Nothing is put in the DTO, so a 200 with empty data is the only sign that the copy call
        // completed; there is no catch, so service exceptions pass through unchanged.
        generalReportService.copyReport(reportid,copyParams,reportTypeID);
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createReport(@Context HttpServletRequest request, @BeanParam AlarmReportSaveRequestParams params) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // The params bean goes to the service as bound; this handler does not tell a create from
        // an update.
        generalReportService.createORUpdateReport(reportTypeID, params);
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();
    }

    @GET
    @Path("/preview")
    @Produces(MediaType.APPLICATION_JSON)
    public Response previewReport(@Context HttpServletRequest request, @BeanParam AlarmReportPreviewRequestParams params) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        try {
            // Preview gets no reportTypeID, so its result depends only on the bean parameters. Any
            // exception, not just SQLException, becomes 500 with the DAO error code.
            responseDTO.setData(generalReportService.previewReport(params));
        }catch (Exception re) {
            re.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();
    }

    /**
     * The literal /preview and /history paths take precedence over this {reportid} template,
     * because JAX-RS ranks paths with more literal characters first; reportid must also convert to
     * a long.
     */
    @GET
    @Path("/{reportid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response generateReport(@Context SecurityContext securityContext, @PathParam("reportid") long reportid, @QueryParam("period") int period, @QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // The authenticated principal is cast to APMUser and passed on, so the report is built for
        // the calling user. A missing period binds to 0 because it is a primitive int, while
        // absent startTime and endTime stay null.
        APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
        AlarmReportResponseDTO reportData = generalReportService.getReportData(apmUser, reportid, reportTypeID, period, startTime, endTime);
        responseDTO.setData(reportData);
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();
    }

    @Path("/{reportid}/edit")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCompleteReportDetails(@Context HttpServletRequest request, @PathParam("reportid") long reportid) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // The literal edit segment outranks the {format} template, so /{reportid}/edit reaches
        // this handler and never the export below.
        responseDTO.setData(generalReportService.getCompleteReportDetails(reportid, reportTypeID));
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();

    }

    /**
     * Only the exact format "pdf" gives a PDF. For example, "pdf" yields Alarm_Report_<time>.pdf
     * with application/pdf, while "csv", "PDF" or "xls" all yield .xls with
     * application/vnd.ms-excel.
     */
    @Path("/{reportid}/{format}")
    @GET
    public Response exportReport(@Context SecurityContext securityContext, @PathParam("reportid") long reportid, @PathParam("format") String format, @QueryParam("period") int period, @QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime) throws APMAPIException {

        try {
            // The download name is built here from the current time and does not depend on the
            // name of the file the service writes.
            String fileName = "Alarm_Report_" + FormatUtil.getCurrentTimeForFileName()+".xls";
            // reportType, not the raw format segment, is what goes to the service, so only "excel"
            // or "pdf" ever reaches it.
            String reportType = "excel";
            String contentType = "application/vnd.ms-excel";
            if ("pdf".equals(format)) {
                fileName = "Alarm_Report_" + FormatUtil.getCurrentTimeForFileName()+".pdf";
                reportType = "pdf";
                contentType = "application/pdf";
            } 

            APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
            // Unlike generateReport, this export call takes no reportTypeID.
            String filePath = generalReportService.exportReport(apmUser, reportid, reportType, period, startTime, endTime);
            // The returned path is resolved through AMSecurityUtil against the report files folder
            // before it is opened; a failure here falls into the catch below.
            final File file = AMSecurityUtil.getSecureFile(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER,filePath,true);

            // write runs later, while the runtime sends the body and after this method has
            // returned. Errors during streaming therefore never reach the catch below; they are
            // printed and rethrown, so the runtime aborts the response. That catch covers only the
            // export call and the file lookup.
            return Response.ok(new StreamingOutput() {
                public void write(OutputStream output) throws IOException {
                    InputStream input = null;
                    try{
                        // If opening fails, input stays null, so the finally block skips close but
                        // still attempts the delete.
                        input = new FileInputStream (file);
                        IOUtils.copy(input,output);
                        output.flush();
                    }catch (Exception e){
                        e.printStackTrace();
                        throw e;
                    }finally {
                        // The stream is closed before the delete. forceDelete throws if the file
                        // is absent or cannot be removed, and an exception thrown in finally
                        // replaces any error from the copy.
                        if(input != null) {
                            input.close();
                        }
                        // the exported file is temporary and removed once streamed
                        FileUtils.forceDelete(file);
                    }
                }
            }).header("content-disposition","attachment; filename = "+fileName)
                    .header("Content-Type", contentType).build();
        } catch (Exception re) {
            // Failures in name building, the export call or file resolution all become 500 with
            // the DAO error code, whatever their cause.
            re.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
       

    }

    /**
     * This literal path outranks /{reportid}. History is selected by attribute and resource rather
     * than by report ID or type, and an omitted period or resourceid binds to 0 because both are
     * primitives.
     */
    @Path("/history")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReportHistory(@Context HttpServletRequest request, @QueryParam("period") int period, @QueryParam("attributeid") String attributeid, @QueryParam("resourceid") long resourceid, @QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        try {
            responseDTO.setData(generalReportService.getAlarmHistoryDetails(period, attributeid, resourceid, startTime, endTime));
        }
        catch (Exception re) {
            re.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
        return Response.status(Response.Status.OK)
                .entity(responseDTO)
                .build();
    }

    /**
     * /history/{format} outranks /{reportid}/{format} because it has more literal characters. Here
     * period binds to a long, while getReportHistory binds it to an int.
     */
    @Path("/history/{format}")
    @GET
    public Response exportAlarmHistoryReport(@QueryParam("period") long period, @QueryParam("attributeid") String attributeid, @QueryParam("resourceid") long resourceid, @PathParam("format") String format, @QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime) throws APMAPIException {
        try {
            // Format is chosen as in exportReport: only an exact "pdf" gives PDF, and anything
            // else gives Alarm_History_Report_<time>.xls.
            String fileName = "Alarm_History_Report_" + FormatUtil.getCurrentTimeForFileName()+".xls";
            String reportType = "excel";
            String contentType = "application/vnd.ms-excel";
            if ("pdf".equals(format)) {
                fileName = "Alarm_History_Report_" + FormatUtil.getCurrentTimeForFileName()+".pdf";
                reportType = "pdf";
                contentType ="application/pdf";
            }
            // No user and no report type are passed, so the export depends only on the query
            // values and reportType.
            String filePath = generalReportService.exportAlarmHistoryReport(period, attributeid, resourceid, reportType, startTime, endTime);
            final File file = AMSecurityUtil.getSecureFile(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER, filePath,true);
            return Response.ok(new StreamingOutput() {
                public void write(OutputStream output) throws IOException {
                    InputStream input = null;
                    try{
                        // The stream-then-delete sequence is the same as in exportReport: the file
                        // is closed and deleted even when the copy fails.
                        input = new FileInputStream (file);
                        IOUtils.copy(input,output);
                        output.flush();
                    }catch (Exception e){
                        e.printStackTrace();
                        throw e;
                    }finally {
                        if(input != null) {
                            input.close();
                        }
                        // the exported file is temporary and removed once streamed
                        FileUtils.forceDelete(file);
                    }
                }
            }).header("content-disposition","attachment; filename = "+fileName)
                    .header("Content-Type", contentType).build();
        }catch (Exception re) {
            // Every failure raised before the response is built ends as 500 with the DAO error
            // code.
            re.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
    }
}
