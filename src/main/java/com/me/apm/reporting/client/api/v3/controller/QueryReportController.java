/*
 * Serves REST endpoints under /reports/custom for reports defined by a query: running a query,
 * saving a report, getting placeholder details, fetching a saved report's data or configuration,
 * and exporting it as a file. Each JSON handler passes its input to one shared QueryReportService,
 * puts any result in an APMAPIResponseDTO and answers 200. None of them has its own catch, so
 * service exceptions propagate as thrown. The export handler instead gets a file path from the
 * service, resolves it through AMSecurityUtil, streams the file as an attachment and deletes it
 * afterwards.
 */
package com.me.apm.reporting.client.api.v3.controller;

import com.adventnet.appmanager.customqueryreport.dto.QueryReportPlaceholdersResponseDTO;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.reporting.client.api.v3.request.QueryReportParams;
import com.me.apm.reporting.client.api.v3.service.QueryReportService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@Path("/reports/custom")
public class QueryReportController {
    /**
     * Created with the controller object and shared by every handler of that instance.
     */
    QueryReportService queryReportService = new QueryReportService();

    @POST
    @Path("/query-report/query")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchResults(@BeanParam QueryReportParams queryReportParams) throws Exception {
        APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
        // The query and its parameters arrive as a bean-bound object, and the service's result
        // becomes the DTO data; because the method declares throws Exception, checked errors reach
        // the runtime unchanged.
        responseDTO.setData(queryReportService.getQueryResult(queryReportParams));
        return Response.status(Response.Status.OK)
                .entity(responseDTO).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/query-report")
    public Response createReport(@Context HttpServletRequest request, @BeanParam QueryReportParams params) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // Nothing is returned in the DTO; a 200 with empty data signals only that the service call
        // completed.
        queryReportService.createOrUpdateReport(params);
        return Response.status(Response.Status.OK)
                .entity(responseDTO).build();
    }

    @POST
    @Path("/query-report/placeholder-details")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPlaceholderDetails(@BeanParam QueryReportParams params) throws APMAPIException {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // Placeholder details are computed from the same QueryReportParams bean type used to run
        // and save reports.
        QueryReportPlaceholdersResponseDTO responseData = queryReportService.getPlaceHolders(params);
        responseDTO.setData(responseData);
        return Response.status(Response.Status.OK)
                .entity(responseDTO).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/query-report/{reportid}")
    public Response getReportData(@PathParam("reportid") long reportId) throws Exception {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // reportid binds to a long, so a non-numeric segment fails conversion before the service
        // is called.
        responseDTO.setData(queryReportService.getReportData(reportId));
        return Response.status(Response.Status.OK)
                .entity(responseDTO).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/query-report/{reportid}/edit")
    public Response editReport(@PathParam("reportid") long reportId) throws Exception {
        APMAPIResponseDTO responseDTO =  new APMAPIResponseDTO();
        // Returns the stored configuration rather than result data; the literal edit segment
        // outranks the {format} template of the export route.
        responseDTO.setData(queryReportService.getReportConfigDetails(reportId));
        return Response.status(Response.Status.OK)
                .entity(responseDTO).build();
    }

    @Path("/query-report/{reportid}/{format}")
    @GET
    public Response exportReport(@PathParam("reportid") long reportId, @PathParam("format") String format) throws Exception {
        try {
            // The base name has no underscore before the time stamp, and the extension is appended
            // below.
            String fileName = "Query_Report" + FormatUtil.getCurrentTimeForFileName();
            String contentType;
            // Only the exact format "pdf" gives PDF; any other value, such as "xls", "csv" or
            // "PDF", gets .xls and the Excel content type.
            if ("pdf".equals(format)) {
                fileName += ".pdf";
                contentType = "application/pdf";
            } else {
                fileName += ".xls";
                contentType = "application/vnd.ms-excel";
            }
            // Unlike the general report export, the raw format string goes to the service
            // unchanged, so for "csv" the download is labelled .xls while the service receives
            // "csv".
            String filePath = queryReportService.exportReport(reportId, format);
            // The path is resolved through AMSecurityUtil against the report files folder, and any
            // failure up to this point is caught below.
            final File file = AMSecurityUtil.getSecureFile(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER, filePath, true);
            // write runs while the body is sent, after this method has returned, so a failed copy
            // cannot reach the catch below; it is printed and rethrown to abort the response.
            return Response.ok(new StreamingOutput() {

                @Override
                public void write(OutputStream output) throws IOException {
                    InputStream input = null;
                    try {
                        // If the file cannot be opened, input stays null, so the finally block
                        // skips close but still runs the delete.
                        input = new FileInputStream(file);
                        IOUtils.copy(input, output);
                        output.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        // The stream is closed before deletion. forceDelete throws when the file
                        // is absent or cannot be removed, and that exception replaces any copy
                        // error.
                        if (input != null) {
                            input.close();
                        }
                        // the exported file is temporary and removed once streamed
                        FileUtils.forceDelete(file);
                    }
                }
            }).header("content-disposition", "attachment; filename = " + fileName)
                    .header("Content-Type", contentType).build();
        } catch (Exception e) {
            // Every failure raised before the response is built is reported as 500 with the DAO
            // error code.
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
    }
}
