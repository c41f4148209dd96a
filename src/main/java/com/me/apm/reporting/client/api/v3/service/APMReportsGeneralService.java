/*
 * Lists, saves, copies, deletes, previews and exports alarm report configurations through the
 * APMReportsService helpers readTable, readRow, update and writeFile. Saved reports, previews and
 * exports all read their data through run, which picks the table, resolves the window with range
 * and appends filters; alarm history reads the event table for one resource and attribute. Bad
 * input becomes a 400, a missing report or type a 404 and SQL failures a 500, each as
 * APMAPIException.
 */
package com.me.apm.reporting.client.api.v3.service;

import com.adventnet.appmanager.alarmreport.AlarmReportResponseDTO;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.reporting.client.api.v3.request.AlarmReportPreviewRequestParams;
import com.me.apm.reporting.client.api.v3.request.AlarmReportSaveRequestParams;
import com.me.apm.reporting.client.api.v3.request.GeneralReportCopyParams;
import com.me.apm.reporting.server.api.v3.response.ReportsErrorCode;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Alarm reports: configurations saved per report type (AM_ALARMREPORT_CONFIG). Type 2 reports the
 * alarms of the Alert table, the other types the alarm events of the Event table. Periods: 1 the
 * last day, 2 the last 7 days, 3 the last 30 days; 0 takes startTime and endTime (epoch ms) when
 * both are given, otherwise the saved period (the last day when none was saved).
 */
public class APMReportsGeneralService {
	/**
	 * Days per period code; index 0, used only when both the requested and saved periods are 0,
	 * gives one day. Codes outside 0 to 3 throw in the lookup and become a 400.
	 */
	private static final long[] PERIOD_DAYS = {1, 1, 7, 30};
	/**
	 * Reads one configuration with its type's name; readRow yields null when the id is unknown.
	 */
	private static final String CONFIG = "SELECT c.ID, c.TYPEID, c.NAME, c.DESCRIPTION, c.RESOURCEIDS, c.SEVERITY, c.PERIOD, t.NAME AS TYPENAME FROM AM_ALARMREPORT_CONFIG c JOIN AM_ALARMREPORT_TYPES t ON t.TYPEID = c.TYPEID WHERE c.ID = ?";
	/**
	 * Both data queries give the same six columns, TIME last, so run can switch tables and sort
	 * with ORDER BY 6; the time bounds are inclusive and further conditions are appended with AND.
	 */
	private static final String EVENTS = "SELECT x.SOURCE AS RESOURCEID, mo.DISPLAYNAME, x.CATEGORY AS ATTRIBUTEID, x.SEVERITY, x.TEXT AS MESSAGE, x.TTIME AS TIME FROM Event x LEFT JOIN AM_ManagedObject mo ON mo.RESOURCEID = x.SOURCE WHERE x.TTIME >= ? AND x.TTIME <= ?";
	private static final String ALERTS = "SELECT x.SOURCE AS RESOURCEID, mo.DISPLAYNAME, x.CATEGORY AS ATTRIBUTEID, x.SEVERITY, x.MMESSAGE AS MESSAGE, x.MODTIME AS TIME FROM Alert x LEFT JOIN AM_ManagedObject mo ON mo.RESOURCEID = x.SOURCE WHERE x.MODTIME >= ? AND x.MODTIME <= ?";

	/**
	 * All configurations of one type, by id; an unknown type gives an empty table.
	 */
	public Object getGeneralReportsList(long reportTypeId) throws SQLException {
		return APMReportsService.readTable("SELECT ID, NAME, DESCRIPTION, RESOURCEIDS, SEVERITY, PERIOD FROM AM_ALARMREPORT_CONFIG WHERE TYPEID = ? ORDER BY ID", reportTypeId);
	}

	/**
	 * Deletes only ids of the given type; ids that match nothing are ignored, not reported, and a
	 * malformed id string gives 400 before any query.
	 */
	public void deleteReport(String reportIds, long reportTypeId) throws APMAPIException {
		Long[] ids = parseIds(reportIds);
		try {
			APMReportsService.update("DELETE FROM AM_ALARMREPORT_CONFIG WHERE TYPEID = ? AND ID = ANY(?)", reportTypeId, ids);
		} catch (SQLException e) {
			throw daoError(e);
		}
	}

	/**
	 * Same lookup and type check as getCompleteReportDetails, trimmed to id, name and description.
	 */
	public Object getReportDetails(long reportId, long reportTypeId) throws APMAPIException {
		Map<String, Object> details = new LinkedHashMap<String, Object>(getCompleteReportDetails(reportId, reportTypeId));
		details.keySet().retainAll(List.of("id", "name", "description"));
		return details;
	}

	public void copyReport(long reportId, GeneralReportCopyParams params, long reportTypeId) throws APMAPIException {
		checkName(params.getReportName());
		try {
			// Copies resource ids, severity and period from the source row; COALESCE keeps the
			// source description when none is given. Zero rows inserted means no report of that id
			// and type, hence 404.
			if (APMReportsService.update("INSERT INTO AM_ALARMREPORT_CONFIG (TYPEID, NAME, DESCRIPTION, RESOURCEIDS, SEVERITY, PERIOD) SELECT TYPEID, ?, COALESCE(?, DESCRIPTION), RESOURCEIDS, SEVERITY, PERIOD FROM AM_ALARMREPORT_CONFIG WHERE ID = ? AND TYPEID = ?", params.getReportName(), params.getDescription(), reportId, reportTypeId) == 0) {
				throw notFound();
			}
		} catch (SQLException e) {
			throw daoError(e);
		}
	}

	public void createORUpdateReport(long reportTypeId, AlarmReportSaveRequestParams params) throws APMAPIException {
		checkName(params.getReportName());
		checkType(reportTypeId);
		// Only validates the period: 0 to 3 pass, anything else throws 400; the computed window is
		// discarded.
		range(params.getPeriod(), null, null, 1);
		// Resource ids are parsed only to reject malformed input; the string is stored as posted,
		// and blank or null means all resources.
		if (params.getResourceIds() != null && !params.getResourceIds().isBlank()) {
			parseIds(params.getResourceIds());
		}
		try {
			// Id 0 inserts; any other id updates, and 0 rows updated (unknown id or other type)
			// gives 404.
			if (params.getReportId() == 0) {
				APMReportsService.update("INSERT INTO AM_ALARMREPORT_CONFIG (NAME, DESCRIPTION, RESOURCEIDS, SEVERITY, PERIOD, TYPEID) VALUES (?, ?, ?, ?, ?, ?)", params.getReportName(), params.getDescription(), params.getResourceIds(), params.getSeverity(), params.getPeriod(), reportTypeId);
			} else if (APMReportsService.update("UPDATE AM_ALARMREPORT_CONFIG SET NAME = ?, DESCRIPTION = ?, RESOURCEIDS = ?, SEVERITY = ?, PERIOD = ? WHERE TYPEID = ? AND ID = ?", params.getReportName(), params.getDescription(), params.getResourceIds(), params.getSeverity(), params.getPeriod(), reportTypeId, params.getReportId()) == 0) {
				throw notFound();
			}
		} catch (SQLException e) {
			throw daoError(e);
		}
	}

	public Object previewReport(AlarmReportPreviewRequestParams params) throws APMAPIException {
		checkType(params.getReportTypeId());
		Map<String, Object> config = new LinkedHashMap<String, Object>();
		config.put("typeid", params.getReportTypeId());
		config.put("resourceids", params.getResourceIds());
		config.put("severity", params.getSeverity());
		// The saved-period fallback for a preview is the last day, as no configuration exists; id
		// and name are absent, so the response carries null for both.
		config.put("period", 1);
		return run(config, null, params.getPeriod(), params.getStartTime(), params.getEndTime());
	}

	public AlarmReportResponseDTO getReportData(APMUser user, long reportId, long reportTypeId, int period, String startTime, String endTime) throws APMAPIException {
		return run(getCompleteReportDetails(reportId, reportTypeId), user, period, startTime, endTime);
	}

	public Map<String, Object> getCompleteReportDetails(long reportId, long reportTypeId) throws APMAPIException {
		Map<String, Object> config;
		try {
			config = APMReportsService.readRow(CONFIG, reportId);
		} catch (SQLException e) {
			throw daoError(e);
		}
		// reportTypeId 0 skips the type check, so any type matches; a row of another type is
		// reported as not found.
		if (config == null || (reportTypeId != 0 && ((Number) config.get("typeid")).longValue() != reportTypeId)) {
			throw notFound();
		}
		return config;
	}

	public String exportReport(APMUser user, long reportId, String reportType, int period, String startTime, String endTime) throws Exception {
		AlarmReportResponseDTO report = getReportData(user, reportId, 0, period, startTime, endTime);
		return export(report.getReportName(), report.getStartTime(), report.getEndTime(), report.getColumns(), report.getRows(), reportType);
	}

	public Object getAlarmHistoryDetails(int period, String attributeId, long resourceId, String startTime, String endTime) throws APMAPIException {
		// The saved-period fallback is 1, so period 0 without both times covers the last day.
		long[] range = range(period, startTime, endTime, 1);
		try {
			// History always reads the event table, never the alert table, whatever the report
			// type.
			Map<String, Object> history = APMReportsService.readTable(EVENTS + " AND x.SOURCE = ? AND x.CATEGORY = ? ORDER BY 6 DESC", range[0], range[1], resourceId, attributeId);
			history.put("startTime", range[0]);
			history.put("endTime", range[1]);
			return history;
		} catch (SQLException e) {
			throw daoError(e);
		}
	}

	public String exportAlarmHistoryReport(long period, String attributeId, long resourceId, String reportType, String startTime, String endTime) throws Exception {
		Map<String, Object> history = (Map<String, Object>) getAlarmHistoryDetails((int) period, attributeId, resourceId, startTime, endTime);
		return export("Alarm history " + resourceId + "_" + attributeId, history.get("startTime"), history.get("endTime"), history.get("columns"), history.get("rows"), reportType);
	}

	private AlarmReportResponseDTO run(Map<String, Object> config, APMUser user, int period, String startTime, String endTime) throws APMAPIException {
		long[] range = range(period, startTime, endTime, ((Number) config.get("period")).intValue());
		// Type 2 reads current alerts by MODTIME; any other type reads events by TTIME.
		StringBuilder sql = new StringBuilder(((Number) config.get("typeid")).longValue() == 2 ? ALERTS : EVENTS);
		List<Object> params = new ArrayList<Object>(List.of(range[0], range[1]));
		// Severity 0 or below adds no filter, so every severity is listed.
		if (((Number) config.get("severity")).intValue() > 0) {
			sql.append(" AND x.SEVERITY = ?");
			params.add(config.get("severity"));
		}
		String resourceIds = (String) config.get("resourceids");
		// Non-blank ids are parsed into a Long array bound as one SQL array for ANY; malformed
		// ones give 400.
		if (resourceIds != null && !resourceIds.isBlank()) {
			sql.append(" AND x.SOURCE = ANY(?)");
			params.add(parseIds(resourceIds));
		}
		// Delegated admins and operators see only the resources assigned to them.
		if (user != null && ("DELEGATEDADMIN".equals(user.getRole()) || "OPERATOR".equals(user.getRole()))) {
			sql.append(" AND x.SOURCE IN (SELECT RESOURCEID FROM AM_USERRESOURCESTABLE WHERE USERID = ?)");
			params.add(user.getUserID());
		}
		try {
			// ORDER BY 6 sorts by the time column, latest first.
			return new AlarmReportResponseDTO(config.get("id"), config.get("name"), range[0], range[1], APMReportsService.readTable(sql.append(" ORDER BY 6 DESC").toString(), params.toArray()));
		} catch (SQLException e) {
			throw daoError(e);
		}
	}

	/**
	 * The file title is the report title followed by both window ends as java.util.Date strings;
	 * startTime and endTime must be boxed Longs.
	 */
	private static String export(Object title, Object startTime, Object endTime, Object columns, Object rows, String reportType) throws Exception {
		Map<String, Object> table = new LinkedHashMap<String, Object>();
		table.put("columns", columns);
		table.put("rows", rows);
		return APMReportsService.writeFile(title + " (" + new Date((Long) startTime) + " - " + new Date((Long) endTime) + ")", table, reportType);
	}

	private static long[] range(int period, String startTime, String endTime, int savedPeriod) throws APMAPIException {
		try {
			// Explicit times are used only with period 0 and both present; for example period 0
			// with only startTime falls back to the saved period.
			if (period == 0 && startTime != null && endTime != null) {
				return new long[] {Long.parseLong(startTime), Long.parseLong(endTime)};
			}
			long now = System.currentTimeMillis();
			// For example period 2 gives [now - 7 * 86400000, now], a window of 604800000 ms
			// ending at the current time.
			return new long[] {now - PERIOD_DAYS[period == 0 ? savedPeriod : period] * 86400000L, now};
		} catch (RuntimeException e) {
			throw new APMAPIException(Response.Status.BAD_REQUEST, ReportsErrorCode.REPORTS_INVALID_PARAMS);
		}
	}

	private static Long[] parseIds(String ids) throws APMAPIException {
		try {
			return APMReportsService.ids(ids);
		} catch (RuntimeException e) {
			throw new APMAPIException(Response.Status.BAD_REQUEST, ReportsErrorCode.REPORTS_INVALID_PARAMS);
		}
	}

	private static void checkName(String name) throws APMAPIException {
		if (name == null || name.isBlank()) {
			throw new APMAPIException(Response.Status.BAD_REQUEST, ReportsErrorCode.REPORTS_INVALID_PARAMS);
		}
	}

	private static void checkType(long reportTypeId) throws APMAPIException {
		try {
			// An unknown type id gives 404; the notFound thrown here is not an SQLException, so it
			// passes the catch.
			if (APMReportsService.readRow("SELECT NAME FROM AM_ALARMREPORT_TYPES WHERE TYPEID = ?", reportTypeId) == null) {
				throw notFound();
			}
		} catch (SQLException e) {
			throw daoError(e);
		}
	}

	private static APMAPIException notFound() {
		return new APMAPIException(Response.Status.NOT_FOUND, ReportsErrorCode.REPORT_NOT_FOUND);
	}

	private static APMAPIException daoError(SQLException e) {
		// The stack trace goes to standard error; the client sees only the generic DAO error code.
		e.printStackTrace();
		return new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
	}
}
