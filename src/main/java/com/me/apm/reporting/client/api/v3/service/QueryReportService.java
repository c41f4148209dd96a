/*
 * Saves, describes and runs user-written SQL reports. placeholders lists the ${name} tokens in the
 * order they occur. run looks each token up in the JSON values, replaces every token with '?' and
 * binds the values as strings in that same order through APMReportsService.readTable. A stored
 * report keeps its values as JSON text, which getReportData feeds back into run, and exportReport
 * sends the result to APMReportsService.writeFile.
 */
package com.me.apm.reporting.client.api.v3.service;

import com.adventnet.appmanager.customqueryreport.dto.QueryReportPlaceholdersResponseDTO;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.reporting.client.api.v3.request.QueryReportParams;
import com.me.apm.reporting.server.api.v3.response.ReportsErrorCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Query reports (AM_QUERYREPORTS): an SQL query whose ${name} placeholders are bound as statement
 * parameters from a JSON object of values. A query is one statement (no ';'), run in a read-only
 * transaction.
 */
public class QueryReportService {
	/**
	 * \w+ allows letters, digits and underscore, so ${host_id} is a placeholder but ${host-id}
	 * stays in the SQL text.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

	public Object getQueryResult(QueryReportParams params) throws APMAPIException {
		return run(params.getQuery(), params.getPlaceholders());
	}

	public void createOrUpdateReport(QueryReportParams params) throws APMAPIException {
		if (params.getReportName() == null || params.getReportName().isBlank()) {
			throw invalid();
		}
		// Called only for its checks (a blank query, or a ';'); the list it returns is discarded.
		getPlaceHolders(params);
		try {
			// ID 0 means a new report. An UPDATE that matches no row becomes NOT_FOUND, which
			// passes the SQLException handler unchanged.
			if (params.getReportId() == 0) {
				APMReportsService.update("INSERT INTO AM_QUERYREPORTS (NAME, DESCRIPTION, QUERY, PLACEHOLDERS) VALUES (?, ?, ?, ?)", params.getReportName(), params.getDescription(), params.getQuery(), params.getPlaceholders());
			} else if (APMReportsService.update("UPDATE AM_QUERYREPORTS SET NAME = ?, DESCRIPTION = ?, QUERY = ?, PLACEHOLDERS = ? WHERE ID = ?", params.getReportName(), params.getDescription(), params.getQuery(), params.getPlaceholders(), params.getReportId()) == 0) {
				throw new APMAPIException(Response.Status.NOT_FOUND, ReportsErrorCode.REPORT_NOT_FOUND);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		}
	}

	public QueryReportPlaceholdersResponseDTO getPlaceHolders(QueryReportParams params) throws APMAPIException {
		if (params.getQuery() == null || params.getQuery().isBlank()) {
			throw invalid();
		}
		// The set removes repeats in first-seen order, so "${a} ${b} ${a}" lists [a, b], while run
		// binds one value per occurrence.
		return new QueryReportPlaceholdersResponseDTO(new ArrayList<String>(new LinkedHashSet<String>(placeholders(params.getQuery()))));
	}

	public Object getReportData(long reportId) throws APMAPIException {
		Map<String, Object> report = (Map<String, Object>) getReportConfigDetails(reportId);
		Map<String, Object> data = run((String) report.get("query"), (String) report.get("placeholders"));
		data.put("name", report.get("name"));
		return data;
	}

	public Object getReportConfigDetails(long reportId) throws APMAPIException {
		Map<String, Object> report;
		try {
			report = APMReportsService.readRow("SELECT ID, NAME, DESCRIPTION, QUERY, PLACEHOLDERS FROM AM_QUERYREPORTS WHERE ID = ?", reportId);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		}
		if (report == null) {
			throw new APMAPIException(Response.Status.NOT_FOUND, ReportsErrorCode.REPORT_NOT_FOUND);
		}
		return report;
	}

	public String exportReport(long reportId, String format) throws Exception {
		Map<String, Object> data = (Map<String, Object>) getReportData(reportId);
		return APMReportsService.writeFile((String) data.get("name"), data, format);
	}

	private Map<String, Object> run(String query, String values) throws APMAPIException {
		List<String> names = placeholders(query);
		// There is one parameter per occurrence, so the i-th value fills the i-th '?' once the
		// tokens are replaced.
		Object[] params = new Object[names.size()];
		try {
			// Null or blank values mean no values, so only a query without placeholders can run. A
			// missing key or malformed JSON throws a runtime exception that becomes
			// REPORTS_INVALID_PARAMS.
			JSONObject given = values == null || values.isBlank() ? new JSONObject() : new JSONObject(values);
			for (int i = 0; i < params.length; i++) {
				params[i] = given.get(names.get(i)).toString();
			}
		} catch (RuntimeException e) {
			throw invalid();
		}
		try {
			Connection con = AMConnectionPool.getConnection();
			con.setAutoCommit(false);
			con.setReadOnly(true);
			try {
				return APMReportsService.readTable(PLACEHOLDER.matcher(query).replaceAll("?"), params);
			} finally {
				// The rollback discards anything the statement changed, and the two resets return
				// the connection to auto-commit, read-write use even when the query fails.
				con.rollback();
				con.setReadOnly(false);
				con.setAutoCommit(true);
			}
		} catch (SQLException e) {
			// Any SQL error, including a syntax error in the user's query, is reported as a bad
			// request carrying the driver's message.
			throw new APMAPIException(Response.Status.BAD_REQUEST, "REPORTS_QUERY_FAILED", e.getMessage());
		}
	}

	private static List<String> placeholders(String query) throws APMAPIException {
		// Any ';' is rejected, even one inside a string literal, so SELECT ';' is refused.
		if (query == null || query.contains(";")) {
			throw invalid();
		}
		List<String> names = new ArrayList<String>();
		Matcher matcher = PLACEHOLDER.matcher(query);
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}

	/**
	 * Returns rather than throws, so callers write throw invalid().
	 */
	private static APMAPIException invalid() {
		return new APMAPIException(Response.Status.BAD_REQUEST, ReportsErrorCode.REPORTS_INVALID_PARAMS);
	}
}
