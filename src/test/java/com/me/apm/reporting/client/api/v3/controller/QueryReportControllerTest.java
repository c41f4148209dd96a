/*
 * Tests query reports, whose SQL holds ${name} placeholders filled from a JSON object sent with
 * the query. setUp saves rep-query with type RepTest and from 97003, so the saved report selects
 * monitors 97003 and 97004. The update test changes from and sets it back at the end, so other
 * tests keep seeing those rows. Other tests check bound placeholder values and the rules that
 * refuse several statements, writes and bad syntax.
 */
package com.me.apm.reporting.client.api.v3.controller;

import static com.adventnet.appmanager.server.framework.ApiTestSupport.adminKey;
import static com.adventnet.appmanager.server.framework.ApiTestSupport.get;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.download;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryReportControllerTest {
	static final String PATH = "/reports/custom/query-report";
	/**
	 * ${from} appears twice, so one value bounds both ends: from 97011 selects 97011 and 97012.
	 */
	static final String QUERY = "SELECT RESOURCEID, DISPLAYNAME FROM AM_ManagedObject WHERE TYPE = ${type} AND RESOURCEID BETWEEN ${from} AND ${from} + 1 ORDER BY 1";
	static long reportId;

	@BeforeAll
	static void setUp() throws Exception {
		ReportsTestSupport.monitorsAndAlarms();
		json(post("", "reportname=rep-query&query=" + encode(QUERY) + "&placeholders=" + encode("{\"type\":\"RepTest\",\"from\":97003}")), 200);
		reportId = ReportsTestSupport.id("SELECT MAX(ID) FROM AM_QUERYREPORTS WHERE NAME = ?", "rep-query");
	}

	/**
	 * Form-encodes a value using UTF-8 for use in a request body.
	 */
	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Posts a form as admin to the query report path plus the given suffix; an empty suffix saves
	 * a report.
	 */
	static HttpResponse<String> post(String path, String body) throws Exception {
		return ReportsTestSupport.form("POST", PATH + path, adminKey(), body);
	}

	@Test
	void queryWithPlaceholdersBound() throws Exception {
		JSONObject data = json(post("/query", "query=" + encode(QUERY) + "&placeholders=" + encode("{\"type\":\"RepTest\",\"from\":97011}")), 200).getJSONObject("data");
		assertEquals("{\"columns\":[\"resourceid\",\"displayname\"],\"rows\":[[97011,\"rep-mon-11\"],[97012,\"rep-mon-12\"]]}", data.toString());
		// A value is bound as a parameter, never spliced into the SQL.
		assertEquals(0, json(post("/query", "query=" + encode(QUERY) + "&placeholders=" + encode("{\"type\":\"x' OR '1'='1\",\"from\":97001}")), 200).getJSONObject("data").getJSONArray("rows").length());
	}

	@Test
	void queryRules() throws Exception {
		// Leaving out the value for from is refused with REPORTS_INVALID_PARAMS.
		assertEquals("REPORTS_INVALID_PARAMS", json(post("/query", "query=" + encode(QUERY) + "&placeholders=" + encode("{\"type\":\"RepTest\"}")), 400).getString("code"));
		// Two statements joined by a semicolon are refused.
		assertEquals(400, post("/query", "query=" + encode("SELECT 1; DELETE FROM Event")).statusCode());
		// The DELETE runs in a read-only transaction and fails, with that reason in the message.
		JSONObject write = json(post("/query", "query=" + encode("DELETE FROM Event WHERE ID = 97001")), 400);
		assertTrue(write.getString("message").contains("read-only transaction"), write.toString());
		// A syntax error answers REPORTS_QUERY_FAILED.
		assertEquals("REPORTS_QUERY_FAILED", json(post("/query", "query=SELEC+1"), 400).getString("code"));
		// Event 97001 still exists, so none of the queries above wrote anything; id reads the
		// count as the first column.
		assertEquals(1, ReportsTestSupport.id("SELECT COUNT(*) FROM Event WHERE ID = ?", 97001L));
	}

	@Test
	void placeholderDetails() throws Exception {
		// Each placeholder is listed once, in order of first appearance, though from occurs twice.
		assertEquals("[\"type\",\"from\"]", json(post("/placeholder-details", "query=" + encode(QUERY)), 200).getJSONObject("data").getJSONArray("placeholders").toString());
		// An empty query is refused.
		assertEquals(400, post("/placeholder-details", "query=").statusCode());
	}

	@Test
	void savedReportRunsAndUpdates() throws Exception {
		JSONObject data = json(get(PATH + "/" + reportId), 200).getJSONObject("data");
		// Running the saved report returns its name together with the rows.
		assertEquals("rep-query [[97003,\"rep-mon-3\"],[97004,\"rep-mon-4\"]]", data.getString("name") + " " + data.getJSONArray("rows"));
		assertEquals(QUERY, json(get(PATH + "/" + reportId + "/edit"), 200).getJSONObject("data").getString("query"));
		// Updating with from 97005 moves the window to 97005 and 97006.
		json(post("", "reportid=" + reportId + "&reportname=rep-query&query=" + encode(QUERY) + "&placeholders=" + encode("{\"type\":\"RepTest\",\"from\":97005}")), 200);
		assertEquals("[[97005,\"rep-mon-5\"],[97006,\"rep-mon-6\"]]", json(get(PATH + "/" + reportId), 200).getJSONObject("data").getJSONArray("rows").toString());
		// Restores from 97003 so the export test and others still find rep-mon-3 first.
		json(post("", "reportid=" + reportId + "&reportname=rep-query&query=" + encode(QUERY) + "&placeholders=" + encode("{\"type\":\"RepTest\",\"from\":97003}")), 200);
	}

	@Test
	void unknownOrInvalidReport() throws Exception {
		assertEquals("REPORT_NOT_FOUND", json(get(PATH + "/97999999"), 404).getString("code"));
		assertEquals("REPORT_NOT_FOUND", json(get(PATH + "/97999999/edit"), 404).getString("code"));
		// PDF export of a missing report gives INTERNAL_DAO_ERROR with 500, unlike the 404 of view
		// and edit.
		assertEquals("INTERNAL_DAO_ERROR", json(get(PATH + "/97999999/pdf"), 500).getString("code"));
		// Updating an unknown report id answers 404, and saving without reportname answers 400.
		assertEquals(404, post("", "reportid=97999999&reportname=x&query=SELECT+1").statusCode());
		assertEquals(400, post("", "query=SELECT+1").statusCode());
	}

	@Test
	void exportPdfAndXls() throws Exception {
		HttpResponse<byte[]> pdf = download(PATH + "/" + reportId + "/pdf");
		// Unlike the other exports, this filename has no underscore between Query_Report and its
		// digits.
		assertTrue(pdf.headers().firstValue("content-disposition").get().matches("attachment; filename = Query_Report[0-9_]+\\.pdf"));
		assertEquals(1, new PdfReader(pdf.body()).getNumberOfPages());
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(download(PATH + "/" + reportId + "/xls").body()))) {
			// Row 2, cell 1 is the displayname of the first result row, rep-mon-3.
			assertEquals("rep-mon-3", workbook.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
		}
	}
}
