/*
 * Reads the report catalogue and saved advanced reports, runs and exports a saved report, and
 * supplies static table helpers that QueryReportService reuses. Every statement goes through
 * prepare, which binds parameters in order. readTable builds the column/row map, readRow narrows
 * it to the first row keyed by label, and update returns the affected row count.
 * generateAdvancedReport reads a saved row through editAdvancedReport and rebuilds its data with
 * AdvancedReportsUtil, and exportReport passes that result to writeFile.
 */
package com.me.apm.reporting.client.api.v3.service;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.dao.DaoException;
import com.adventnet.appmanager.server.reporting.GenerateExcel;
import com.adventnet.appmanager.server.reporting.GeneratePDF;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.reporting.client.api.v3.enums.Reports;
import com.me.apm.reporting.client.api.v3.reports.ReportsException;
import com.me.apm.reporting.client.api.v3.request.AdvancedReportsRequestParams;
import com.me.apm.reporting.server.api.v3.response.ReportsErrorCode;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * The report catalogue and the saved advanced reports (AM_ADVANCED_REPORTS), with the table helpers
 * the report services share: a table is a map of "columns" (labels) and "rows" (lists of values).
 */
public class APMReportsService {
	/**
	 * Roles allowed to see catalogue reports flagged admin-only; each is matched by exact,
	 * case-sensitive string against APMUser.getRole().
	 */
	private static final List<String> ADVANCED_ROLES = Arrays.asList("ADMIN", "ENTERPRISEADMIN", "DELEGATEDADMIN");
	/**
	 * Shared by getAdvancedReportDetails and editAdvancedReport. The row map is keyed by the
	 * column labels the driver reports, and generateAdvancedReport reads them as "moduleid",
	 * "columns" and "name", so it relies on lower-case labels.
	 */
	private static final String ADVANCED_REPORT = "SELECT ID, NAME, DESCRIPTION, MODULEID, COLUMNS FROM AM_ADVANCED_REPORTS WHERE ID = ?";

	/**
	 * Holds one entry per matching Reports constant, keyed by its name in enum declaration order,
	 * each holding the table its query returns; a null category matches every constant. The role
	 * is read only for admin-only reports that match, so a null user fails only when such a report
	 * is reached.
	 */
	public Map<String, Object> getReportsList(Reports category, APMUser user) throws ReportsException {
		Map<String, Object> reports = new LinkedHashMap<String, Object>();
		try {
			for (Reports report : Reports.values()) {
				if ((category == null || category == report) && (!report.isAdminOnly() || ADVANCED_ROLES.contains(user.getRole()))) {
					reports.put(report.name(), readTable(report.getQuery()));
				}
			}
		} catch (SQLException e) {
			// One failing query discards the whole list, and the SQL cause is not carried into the
			// exception.
			throw new ReportsException(ReportsErrorCode.REPORTS_FETCH_FAILED);
		}
		return reports;
	}

	public Object getAdvancedReportsList(APMUser user) throws DaoException {
		try {
			return readTable("SELECT ID, NAME, DESCRIPTION, MODULEID, COLUMNS FROM AM_ADVANCED_REPORTS ORDER BY ID");
		} catch (SQLException e) {
			throw new DaoException("Advanced reports cannot be listed", e);
		}
	}

	/**
	 * A query failure maps to REPORTS_FETCH_FAILED and an absent row to REPORT_NOT_FOUND, so
	 * callers can tell the two apart.
	 */
	public Object getAdvancedReportDetails(long reportId) throws ReportsException {
		Map<String, Object> report;
		try {
			report = readRow(ADVANCED_REPORT, reportId);
		} catch (SQLException e) {
			throw new ReportsException(ReportsErrorCode.REPORTS_FETCH_FAILED);
		}
		if (report == null) {
			throw new ReportsException(ReportsErrorCode.REPORT_NOT_FOUND);
		}
		return report;
	}

	/**
	 * Takes a comma list such as "3, 7". An entry that does not parse, an empty string or null
	 * gives REPORTS_INVALID_PARAMS before the database is touched. Returns true when at least one
	 * listed ID existed, so unknown IDs mixed with known ones pass without notice.
	 */
	public boolean deleteAdvancedReport(String reportIds) throws DaoException, ReportsException {
		Long[] ids;
		try {
			ids = ids(reportIds);
		} catch (RuntimeException e) {
			throw new ReportsException(ReportsErrorCode.REPORTS_INVALID_PARAMS);
		}
		try {
			// The cast makes the Long[] a single varargs element rather than the params array
			// itself; prepare then binds it as a bigint array for ANY(?).
			return update("DELETE FROM AM_ADVANCED_REPORTS WHERE ID = ANY(?)", (Object) ids) > 0;
		} catch (SQLException e) {
			throw new DaoException("Advanced reports cannot be deleted", e);
		}
	}

	/**
	 * Copies the description, module and columns of reportid under the new reportname. A missing
	 * or blank name returns false without a query, and an unknown reportid inserts nothing and
	 * also returns false. A missing or non-numeric reportid becomes a DaoException.
	 */
	public boolean copyAdvancedReport(HttpServletRequest request) throws DaoException {
		String name = request.getParameter("reportname");
		try {
			return name != null && !name.isBlank() && update("INSERT INTO AM_ADVANCED_REPORTS (NAME, DESCRIPTION, MODULEID, COLUMNS) SELECT ?, DESCRIPTION, MODULEID, COLUMNS FROM AM_ADVANCED_REPORTS WHERE ID = ?", name, Long.parseLong(request.getParameter("reportid"))) > 0;
		} catch (SQLException | NumberFormatException e) {
			throw new DaoException("Advanced report cannot be copied", e);
		}
	}

	/**
	 * The stored column list is the "columns" entry AdvancedReportsUtil produces, joined with
	 * commas (for example [Name, Status] becomes "Name,Status"), not the request value itself.
	 * RETURNING ID makes readRow return a map holding the new ID.
	 */
	public Object saveAdvancedReport(AdvancedReportsRequestParams params) throws DaoException, APMAPIException {
		if (params.getReportName() == null || params.getReportName().isBlank()) {
			throw new APMAPIException(Response.Status.BAD_REQUEST, ReportsErrorCode.REPORTS_INVALID_PARAMS);
		}
		try {
			List<?> columns = (List<?>) new AdvancedReportsUtil(null, true).generateReport(params.getModuleId(), params.getColumns()).get("columns");
			return readRow("INSERT INTO AM_ADVANCED_REPORTS (NAME, DESCRIPTION, MODULEID, COLUMNS) VALUES (?, ?, ?, ?) RETURNING ID", params.getReportName(), params.getDescription(), params.getModuleId(), String.join(",", (List<String>) columns));
		} catch (SQLException e) {
			throw new DaoException("Advanced report cannot be saved", e);
		}
	}

	public Map generateAdvancedReport(long reportId) throws DaoException {
		Map<String, Object> report = editAdvancedReport(reportId);
		try {
			// The put below requires the map from generateReport to be modifiable; the name is
			// added so writeFile can title the export.
			Map<String, Object> result = new AdvancedReportsUtil().generateReport((String) report.get("moduleid"), (String) report.get("columns"));
			result.put("name", report.get("name"));
			return result;
		} catch (SQLException | APMAPIException e) {
			throw new DaoException("Advanced report " + reportId + " cannot be run", e);
		}
	}

	/**
	 * Only reads: an absent row becomes a DaoException with no cause.
	 */
	public Map editAdvancedReport(long reportId) throws DaoException {
		try {
			Map<String, Object> report = readRow(ADVANCED_REPORT, reportId);
			if (report == null) {
				throw new DaoException("Advanced report " + reportId + " does not exist", null);
			}
			return report;
		} catch (SQLException e) {
			throw new DaoException("Advanced report cannot be read", e);
		}
	}

	/**
	 * Any failure, including an unknown ID, is printed and turned into a null return, so null is
	 * the only failure signal. "pdf" selects a PDF and any other type an Excel file.
	 */
	public String exportReport(long reportId, String reportType) {
		try {
			Map<String, Object> report = generateAdvancedReport(reportId);
			return writeFile((String) report.get("name"), report, reportType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Writes the table into the report files folder, as PDF for "pdf" and as .xls otherwise; returns its path. */
	public static String writeFile(String title, Map<String, Object> table, String reportType) throws Exception {
		List<String> columns = (List<String>) table.get("columns");
		List<List<Object>> rows = (List<List<Object>>) table.get("rows");
		return "pdf".equals(reportType) ? GeneratePDF.generateReportFile(title, columns, rows) : GenerateExcel.generateReportFile(title, columns, rows);
	}

	/**
	 * Splits on commas and trims each part: " 4, 9 " gives [4, 9] and "4," gives [4] because split
	 * drops trailing empty parts, while ",4" or "" throws NumberFormatException. Duplicates are
	 * kept.
	 */
	public static Long[] ids(String ids) {
		return Arrays.stream(ids.split(",")).map(String::trim).map(Long::valueOf).toArray(Long[]::new);
	}

	public static Map<String, Object> readTable(String sql, Object... params) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(sql, params);
			rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			List<String> columns = new ArrayList<String>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				columns.add(meta.getColumnLabel(i));
			}
			List<List<Object>> rows = new ArrayList<List<Object>>();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= columns.size(); i++) {
					Object value = rs.getObject(i);
					// Numbers, booleans and nulls keep their type; anything else, such as a
					// timestamp or text column, is stored as its toString form.
					row.add(value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
				}
				rows.add(row);
			}
			Map<String, Object> table = new LinkedHashMap<String, Object>();
			table.put("columns", columns);
			table.put("rows", rows);
			return table;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	/** The first row of the query as column label to value, or null when there is none. */
	public static Map<String, Object> readRow(String sql, Object... params) throws SQLException {
		Map<String, Object> table = readTable(sql, params);
		List<List<Object>> rows = (List<List<Object>>) table.get("rows");
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		List<String> columns = (List<String>) table.get("columns");
		// Pairs labels with the first row's values. Two columns with the same label collapse to
		// one key, with the later value winning, and extra rows are read but ignored.
		for (int i = 0; i < columns.size(); i++) {
			row.put(columns.get(i), rows.get(0).get(i));
		}
		return row;
	}

	public static int update(String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(sql, params);
		try {
			return ps.executeUpdate();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

	// Values go untyped so the database reads them as the type the SQL needs; Long[] becomes a bigint array.
	private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql);
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof Long[]) {
				ps.setArray(i + 1, ps.getConnection().createArrayOf("bigint", (Long[]) params[i]));
			} else {
				ps.setObject(i + 1, params[i], Types.OTHER);
			}
		}
		return ps;
	}
}
