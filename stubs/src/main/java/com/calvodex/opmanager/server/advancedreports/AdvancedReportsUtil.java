/*
 * Stands in for the advanced-report builder engine of another product line (OpManager), which no
 * registry serves: a fixed module catalogue over the APM tables, reports saved in AM_ADVANCED_REPORTS
 * as APMReportsService saves them (module id and a comma-separated column list).
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.appmanager.server.dao.DaoException;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.reporting.client.api.v3.service.APMReportsService;
import com.me.apm.reporting.server.api.v3.response.ReportsErrorCode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class AdvancedReportsUtil {
	// id, name, table, columns
	private static final String[][] MODULES = {
		{"monitors", "Monitors", "AM_ManagedObject", "RESOURCEID,DISPLAYNAME,TYPE,CREATIONTIME"},
		{"alarms", "Alarms", "Alert", "SOURCE,CATEGORY,SEVERITY,MMESSAGE,MODTIME"},
		{"events", "Events", "Event", "SOURCE,CATEGORY,SEVERITY,TEXT,TTIME"}};
	private static final int PREVIEW_ROWS = 10;

	private final Properties paginationProps;
	private final boolean getOnlyColumnDetails;
	private boolean isPreviewReport;

	public AdvancedReportsUtil() {
		this(null, false);
	}

	public AdvancedReportsUtil(Properties paginationProps, boolean getOnlyColumnDetails) {
		this.paginationProps = paginationProps;
		this.getOnlyColumnDetails = getOnlyColumnDetails;
	}

	public void setIsPreviewReport(boolean isPreviewReport) {
		this.isPreviewReport = isPreviewReport;
	}

	/** All modules with their columns, or the one module id names. */
	public Object getModuleData(String id) throws APMAPIException {
		List<Map<String, Object>> modules = new ArrayList<Map<String, Object>>();
		for (String[] module : MODULES) {
			if (id == null || module[0].equals(id)) {
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("id", module[0]);
				data.put("name", module[1]);
				data.put("columns", Arrays.asList(module[3].split(",")));
				modules.add(data);
			}
		}
		if (modules.isEmpty()) {
			throw new APMAPIException(Response.Status.BAD_REQUEST, ReportsErrorCode.REPORTS_INVALID_PARAMS);
		}
		return id == null ? modules : modules.get(0);
	}

	public Map editAdvancedReport(HttpServletRequest request) throws Exception {
		String moduleId = request.getParameter("moduleid");
		String columns = String.join(",", (List<String>) new AdvancedReportsUtil(null, true).generateReport(moduleId, request.getParameter("columns")).get("columns"));
		long reportId = Long.parseLong(request.getParameter("reportid"));
		if (APMReportsService.update("UPDATE AM_ADVANCED_REPORTS SET NAME = COALESCE(?, NAME), DESCRIPTION = COALESCE(?, DESCRIPTION), MODULEID = ?, COLUMNS = ? WHERE ID = ?", request.getParameter("reportname"), request.getParameter("description"), moduleId, columns, reportId) == 0) {
			throw new DaoException("Advanced report " + reportId + " does not exist", null);
		}
		return new APMReportsService().editAdvancedReport(reportId);
	}

	public Map generateReport(HttpServletRequest request) throws Exception {
		return generateReport(request.getParameter("moduleid"), request.getParameter("columns"));
	}

	/** The module's columns (all when none are named), and unless in column-only mode its rows: a page, a preview, or all. */
	public Map<String, Object> generateReport(String moduleId, String columns) throws APMAPIException, SQLException {
		String[] module = null;
		for (String[] candidate : MODULES) {
			if (candidate[0].equals(moduleId)) {
				module = candidate;
			}
		}
		List<String> known = module == null ? null : Arrays.asList(module[3].split(","));
		List<String> selected = columns == null || columns.isBlank() || known == null ? known : Arrays.asList(columns.toUpperCase().replace(" ", "").split(","));
		if (selected == null || !known.containsAll(selected)) {
			throw new APMAPIException(Response.Status.BAD_REQUEST, ReportsErrorCode.REPORTS_INVALID_PARAMS);
		}
		if (getOnlyColumnDetails) {
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("columns", selected);
			return result;
		}
		long limit = isPreviewReport ? PREVIEW_ROWS : paginationProps == null ? Long.MAX_VALUE : Long.parseLong(paginationProps.getProperty("rowsToFetch"));
		long offset = paginationProps == null ? 0 : Long.parseLong(paginationProps.getProperty("fetchFromRowNumber")) - 1;
		// The table and column names come from the catalogue above, never from the request.
		String columnList = String.join(", ", selected);
		return APMReportsService.readTable("SELECT " + columnList + " FROM " + module[2] + " ORDER BY " + columnList + " LIMIT ? OFFSET ?", limit, offset);
	}
}
