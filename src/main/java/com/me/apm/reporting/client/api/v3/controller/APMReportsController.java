/*
 * Serves report endpoints under /reports. A sub-resource locator hands /general/{typeid} paths to
 * GeneralReportsController. The other handlers cover listing reports by category and working with
 * advanced reports. Building, previewing and editing a report read the raw HttpServletRequest
 * through AdvancedReportsUtil. Listing, copying, deleting, saving, generating and exporting stored
 * reports go through one shared APMReportsService. Most results are wrapped in APMAPIResponseDTO.
 * The export endpoint instead streams a temporary file that is deleted once it has been sent.
 * Listing is open to six roles, while every advanced-report endpoint needs one of the three admin
 * roles.
 */
package com.me.apm.reporting.client.api.v3.controller;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.dao.DaoException;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.reporting.client.api.v3.enums.Reports;
import com.me.apm.reporting.client.api.v3.reports.ReportsException;
import com.me.apm.reporting.client.api.v3.request.AdvancedReportsRequestParams;
import com.me.apm.reporting.client.api.v3.service.APMReportsService;
import com.me.apm.reporting.server.api.v3.response.ReportsErrorCode;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Report endpoints. Failures the handlers catch are rethrown as APMAPIException with status 500;
 * an APMAPIException from the advanced-report builder keeps its own status.
 */
@Path("/reports")
public class APMReportsController {

	/**
	 * This method has no HTTP method annotation, so JAX-RS treats it as a locator. It builds a new
	 * GeneralReportsController for each matching request, and that controller handles the rest of
	 * the path with the given type id.
	 */
	@Path("/general/{typeid}")
	public GeneralReportsController getGeneralReportsController(@PathParam("typeid") long reportTypeID){
		return new GeneralReportsController(reportTypeID);
	}

	/**
	 * This one service instance is shared by all handlers of the controller instance.
	 */
	APMReportsService reportsService = new APMReportsService();

	/**
	 * If reportCategory is omitted it stays null, is not checked, and goes to the service as null.
	 */
	@GET
	@Path("/list")
	@Produces("application/json")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN", "OPERATOR", "USERS", "DEMO" })
	public Response listReports(@Context SecurityContext securityContext, @Context HttpServletRequest request, @QueryParam("reportCategory") Reports reportCategory) throws APMAPIException {
		APMAPIResponseDTO dto = new APMAPIResponseDTO();
		Map<String, Object> reportsList = new HashMap<String, Object>();
		try {
			APMUser apmUser = (APMUser) securityContext.getUserPrincipal();

			// category not part of enum list
			if ( reportCategory != null && !new ArrayList<Reports>(Arrays.asList(Reports.values())).contains(reportCategory)) {
				// The error code carries the method name and the empty result map as extra info.
				// ReportsException's own logging can then report them.
				throw new ReportsException(ReportsErrorCode.REPORTS_INVALID_CATEGORY.setInfo("methodName", "getReportsList").setInfo("resultSet", reportsList));
			}
			reportsList = reportsService.getReportsList(reportCategory, apmUser);
			dto.setData(reportsList);
		} catch (ReportsException re) {
			re.printStackTrace();
			re.logException();
			// The report-specific error code is kept, but the status is always 500.
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, re.getErrorCode());
		}
		return Response.status(Response.Status.OK).entity(dto).build();
	}

	/**
	 * No try block here, so any failure in AdvancedReportsUtil.getModuleData leaves the method as
	 * whatever exception it raises.
	 */
	@GET 
    @Path("/advanced/moduledata")
    @RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public Response getReportModuleData(@QueryParam("id") String id ) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		AMLog.debug("id : " +id);
		AdvancedReportsUtil advRepUtil = new AdvancedReportsUtil();
		responseDTO.setData(advRepUtil.getModuleData(id));
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	/**
	 * This handler returns the DTO itself rather than a Response, so JAX-RS sends it with its
	 * default success status. The report fields come from the request's parameters, which
	 * AdvancedReportsUtil reads directly.
	 */
	@POST
	@Path("/advanced/edit")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public APMAPIResponseDTO editAdvancedReport(@Context SecurityContext securityContext, @Context HttpServletRequest request ) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		AdvancedReportsUtil advRepUtil = new AdvancedReportsUtil();
		Map result = null;
		try {
			result = advRepUtil.editAdvancedReport(request);
			AMLog.debug("Edit AdvancedReport : "+result);
			responseDTO.setData(result);
			return responseDTO;
		}catch(Exception e) {
			e.printStackTrace();
			throw e instanceof APMAPIException ? (APMAPIException) e : new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Runs in one of three modes: column details only, a paged fetch, or a preview when paging
	 * values are missing.
	 */
	@POST
	@Path("/advanced/generate")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public Response generateAdvancedReport(@Context SecurityContext securityContext, @Context HttpServletRequest request ) throws APMAPIException {		
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		Map result = null;
		try {
			AdvancedReportsUtil advancedReportsUtil = new AdvancedReportsUtil();
			Properties paginationProps=null;
			// When getColumnDetails is "true" in any letter case, the paging parameters are never
			// read.
			boolean getOnlyColumnDetails=("true".equalsIgnoreCase(request.getParameter("getColumnDetails")));
			if(!getOnlyColumnDetails){
				String fetchFromRowNumber=request.getParameter("fetchFromRowNumber");
				String rowsToFetch=request.getParameter("rowsToFetch");
				// Paging needs both values. For example, fetchFromRowNumber=0 with rowsToFetch=50
				// gives a paged fetch, while supplying only one of them falls back to preview.
				if((fetchFromRowNumber!=null)&&(rowsToFetch!=null))
				{
					paginationProps=new Properties();
					paginationProps.put("fetchFromRowNumber", fetchFromRowNumber);
					paginationProps.put("rowsToFetch", rowsToFetch);
				}
				else{
					// The preview flag is set on the default instance. That instance is kept only
					// in the preview case, because the next line replaces it in the other two.
					advancedReportsUtil.setIsPreviewReport(true);
				}
			}
			// Column mode builds new AdvancedReportsUtil(null, true), and the paged mode passes
			// the two paging values with false. The replacement never carries the preview flag.
			if (getOnlyColumnDetails || paginationProps != null) advancedReportsUtil = new AdvancedReportsUtil(paginationProps, getOnlyColumnDetails);
			result = advancedReportsUtil.generateReport(request);
			responseDTO.setData(result);
		}catch(Exception e) {
			e.printStackTrace();
			throw e instanceof APMAPIException ? (APMAPIException) e : new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		}
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	// list advanced reports
	@GET
	@Path("/advanced/list")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public Response listAdvancedReports(@Context SecurityContext securityContext, @Context HttpServletRequest request)
	throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		try {
			APMUser apmUser = (APMUser) securityContext.getUserPrincipal();
			responseDTO.setData(reportsService.getAdvancedReportsList(apmUser));
		} catch (DaoException re) {
			re.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		}
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	//start copy
	@GET
	@Path("/advanced/{reportid}/copy")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public Response copyAdvancedReports( @PathParam("reportid") long reportid, @Context SecurityContext securityContext,
			@Context HttpServletRequest request) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		try {
			// This only reads the existing report so a client can prefill a copy. Nothing is
			// written until POST /advanced/savecopy.
			responseDTO.setData(reportsService.getAdvancedReportDetails(reportid));
		} catch (ReportsException re) {
			re.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, re.getErrorCode());
		}
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	//end copy advanced reports
	//start delete advanced reports
	@DELETE
	@Path("/advanced")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public Response deleteAdvancedReport( @Context SecurityContext securityContext,
			@Context HttpServletRequest request,@FormParam("reportids")String reportids) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		try {
			// The reportids form value goes to the service unparsed. A false result still gives
			// status 200, with the DTO message set to "ERROR".
			if(!(reportsService.deleteAdvancedReport(reportids))){
				responseDTO.setMessage("ERROR");
			}
		} catch (DaoException e) {
			// Unlike the ReportsException branch, this branch prints no stack trace.
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		}catch (ReportsException re) {
			re.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, re.getErrorCode());
		}
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	//end delete advanced reports

	//save copy advanced report
	@POST
	@Path("/advanced/savecopy")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public Response saveCopyAdvancedReport( @Context SecurityContext securityContext,
			@Context HttpServletRequest request) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		try {
			// As with delete, a failed copy shows up only as the message "ERROR" on a 200
			// response.
			if(!(reportsService.copyAdvancedReport(request))){
				responseDTO.setMessage("ERROR");
			}
		} catch (DaoException e) {
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		}
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	// end save copy advanced report

	// save new Advanced Report
	@POST
	@Path("/advanced")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	@Consumes({ "application/x-www-form-urlencoded" })
	public Response saveAdvancedReport (@BeanParam AdvancedReportsRequestParams reportParams, @Context HttpServletRequest httpServletRequest,
			@Context SecurityContext securityContext) throws APMAPIException, IllegalAccessException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		try {
			// IllegalAccessException is not caught here. It leaves through the method's throws
			// clause instead of being turned into an APMAPIException.
			responseDTO.setData(reportsService.saveAdvancedReport(reportParams));
		} catch (DaoException e) {
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		}
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}

	// end save new advanced report

	//start generate advanced report
	@GET
	@Path("/advanced/{reportid}/generate-report")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public Response generateAdvancedReports(@PathParam("reportid") long reportid, @Context SecurityContext securityContext, 
			@Context HttpServletRequest request) throws APMAPIException{
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		Map result = null;
		try {
			// A DaoException here maps to INTERNAL_SERVER_ERROR, whereas the edit endpoint maps
			// the same exception to INTERNAL_DAO_ERROR.
			result = reportsService.generateAdvancedReport(reportid);
			responseDTO.setData(result);
		}catch(DaoException e) {
			e.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		}
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	//end generate advanced report

	//start edit advanced report
	@GET
	@Path("/advanced/{reportid}/edit")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	@Produces("application/json")
	public Response editAdvancedReports( @PathParam("reportid") long reportid, @Context SecurityContext securityContext,
			@Context HttpServletRequest request) throws APMAPIException {
		APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
		Map result = null;
		try {
			// This returns the stored report's settings for editing. Saving the changes is handled
			// elsewhere.
			result = reportsService.editAdvancedReport(reportid);
			responseDTO.setData(result);
		}catch(DaoException e) {
			e.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		}
		return Response.status(Response.Status.OK).entity(responseDTO).build();
	}
	//end edit advanced report

	//start export report
	@GET
	@Path("/advanced/exportreport/{filetype}/{reportid}")
	@RolesAllowed({ "ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN" })
	public Response exportReportAdvancedReports( @PathParam("filetype") String fileType,
			@PathParam("reportid") long reportid, @Context SecurityContext securityContext,
			@Context HttpServletRequest request) throws APMAPIException {
		try {
			// Excel is the default. Only the exact lowercase "pdf" switches to PDF, so "PDF" or
			// "csv" both produce an .xls file.
			String fileName = "Advanced_Report_" + FormatUtil.getCurrentTimeForFileName() + ".xls";
			String reportType = "excel";
			String contentType = "application/vnd.ms-excel";
			if ("pdf".equals(fileType)) {
				fileName = "Advanced_Report_" + FormatUtil.getCurrentTimeForFileName() + ".pdf";
				reportType = "pdf";
				contentType = "application/pdf";
			}
			// The service writes the report file and returns its path. A null path means nothing
			// was produced.
			String filePath = reportsService.exportReport(reportid, reportType);
			if(filePath == null) {
				throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
			}
			// The returned path is resolved against the report files folder through
			// AMSecurityUtil.getSecureFile before anything is read.
			File file = AMSecurityUtil.getSecureFile(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER, filePath, true);
			// This lambda runs later, when JAX-RS writes the response body after the method has
			// returned. Its exceptions therefore reach the container, not the catch block below.
			StreamingOutput so = output -> {
				InputStream input = null;
				try  {
					input = new FileInputStream(file);
					IOUtils.copy(input, output);
					output.flush();
				}catch (Exception e1) {
					e1.printStackTrace();
					throw e1;
				} finally {
					if (input != null) {
						input.close();
					}
					// The file is deleted in finally whether copying succeeded or not, so each
					// exported file can be downloaded only once. forceDelete throws if the
					// deletion fails.
					FileUtils.forceDelete(file);
				}
			};
			return Response.ok(so).header("content-disposition", "attachment; filename = " + fileName).header("Content-Type", contentType).build();
		} catch (Throwable e) {
			e.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		}
	}
	//end export report
}
