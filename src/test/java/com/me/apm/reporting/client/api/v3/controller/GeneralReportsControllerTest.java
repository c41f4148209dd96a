/*
 * Tests the general report endpoints for report type 1, which the report list names Alarm history:
 * saving and updating configurations, copy and delete, runs by period or time range, a preview of
 * current alarms, history, and PDF or XLS export. setUp seeds monitors, events and alarms, links
 * user 97001 to resource 97001, and saves rep-alarm, whose id most tests reuse. Expected rows are
 * built from ReportsTestSupport.NOW, the same instant the seeded timestamps come from.
 */
package com.me.apm.reporting.client.api.v3.controller;

import static com.adventnet.appmanager.server.framework.ApiTestSupport.adminKey;
import static com.adventnet.appmanager.server.framework.ApiTestSupport.get;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.NOW;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.download;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.form;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeneralReportsControllerTest {
	/**
	 * Base path for type 1; another type number in the path changes which configurations are
	 * found.
	 */
	static final String HISTORY = "/reports/general/1";
	static long reportId;

	@BeforeAll
	static void setUp() throws Exception {
		ReportsTestSupport.monitorsAndAlarms();
		// Gives user 97001 resource 97001 so the operator test sees only that monitor; ON CONFLICT
		// DO NOTHING lets setup run again without failing.
		ReportsTestSupport.sql("INSERT INTO AM_USERRESOURCESTABLE (USERID, RESOURCEID) VALUES (97001, 97001) ON CONFLICT DO NOTHING");
		reportId = create("rep-alarm", "resourceids=97001,97002&period=1");
	}

	/**
	 * Saves a configuration and returns its id by reading the highest id stored under that name,
	 * since the save answer is not used for it.
	 */
	static long create(String name, String params) throws Exception {
		json(form("POST", HISTORY, adminKey(), "reportname=" + name + "&" + params), 200);
		return ReportsTestSupport.id("SELECT MAX(ID) FROM AM_ALARMREPORT_CONFIG WHERE NAME = ?", name);
	}

	static String rows(JSONObject data) {
		return data.getJSONArray("rows").toString();
	}

	@Test
	void createUpdateAndList() throws Exception {
		long id = create("rep-alarm-upd", "period=2");
		// Sending reportid updates that configuration instead of adding a new one.
		json(form("POST", HISTORY, adminKey(), "reportid=" + id + "&reportname=rep-alarm-upd&severity=4&resourceids=97002&period=3"), 200);
		// A listed row holds the id, name, description (null here), resource ids, severity and
		// period.
		assertTrue(rows(json(get(HISTORY + "/list-configuration"), 200).getJSONObject("data")).contains("[" + id + ",\"rep-alarm-upd\",null,\"97002\",4,3]"));
		// A type 1 configuration is not found through type 2, and an unknown type 97 also answers
		// REPORT_NOT_FOUND; both return 404.
		assertEquals("REPORT_NOT_FOUND", json(form("POST", "/reports/general/2", adminKey(), "reportid=" + id + "&reportname=x"), 404).getString("code"));
		assertEquals("REPORT_NOT_FOUND", json(form("POST", "/reports/general/97", adminKey(), "reportname=x"), 404).getString("code"));
		// period=9 is outside the accepted periods; non-numeric resource ids and an empty name are
		// also refused with 400.
		assertEquals("REPORTS_INVALID_PARAMS", json(form("POST", HISTORY, adminKey(), "reportname=x&period=9"), 400).getString("code"));
		assertEquals(400, form("POST", HISTORY, adminKey(), "reportname=x&resourceids=a").statusCode());
		assertEquals(400, form("POST", HISTORY, adminKey(), "reportname=").statusCode());
	}

	@Test
	void copyAndDelete() throws Exception {
		// The copy form returns only name, description and id.
		assertEquals("[name, description, id]", json(get(HISTORY + "/" + reportId + "/copy"), 200).getJSONObject("data").keySet().toString());
		json(form("POST", HISTORY + "/" + reportId + "/copy", adminKey(), "reportname=rep-alarm-copy"), 200);
		long copy = ReportsTestSupport.id("SELECT MAX(ID) FROM AM_ALARMREPORT_CONFIG WHERE NAME = ?", "rep-alarm-copy");
		// The copy keeps the resource ids of rep-alarm.
		assertEquals("97001,97002", json(get(HISTORY + "/" + copy + "/edit"), 200).getJSONObject("data").getString("resourceids"));
		json(form("DELETE", HISTORY, adminKey(), "reportids=" + copy), 200);
		assertEquals(404, get(HISTORY + "/" + copy + "/edit").statusCode());
		assertEquals(404, form("POST", HISTORY + "/97999999/copy", adminKey(), "reportname=c").statusCode());
		assertEquals(400, form("DELETE", HISTORY, adminKey(), "reportids=x").statusCode());
	}

	@Test
	void reportByPeriodAndByTimeRange() throws Exception {
		JSONObject day = json(get(HISTORY + "/" + reportId + "?period=1"), 200).getJSONObject("data");
		assertEquals("rep-alarm", day.getString("reportName"));
		// period=1 returns both seeded events, one and two hours old; each row is resource id,
		// name, attribute, severity, text and time.
		assertEquals("[[97001,\"rep-mon-1\",\"97700\",1,\"event 1\"," + (NOW - 3600000) + "],[97002,\"rep-mon-2\",\"97700\",4,\"event 2\"," + (NOW - 7200000) + "]]", rows(day));
		// The range NOW-8000000 to NOW-4000000 holds event 2 at NOW-7200000 but not event 1 at
		// NOW-3600000, which falls after the range ends.
		assertEquals("[[97002,\"rep-mon-2\",\"97700\",4,\"event 2\"," + (NOW - 7200000) + "]]", rows(json(get(HISTORY + "/" + reportId + "?startTime=" + (NOW - 8000000) + "&endTime=" + (NOW - 4000000)), 200).getJSONObject("data")));
		// Non-numeric start and end times answer 400, and the report read through type 2 is not
		// found.
		assertEquals(400, get(HISTORY + "/" + reportId + "?startTime=a&endTime=b").statusCode());
		assertEquals("REPORT_NOT_FOUND", json(get("/reports/general/2/" + reportId), 404).getString("code"));
	}

	@Test
	void restrictedUserSeesOnlyItsResources() throws Exception {
		String operator = ApiTestSupport.user(97001, "rep-op", "OPERATOR");
		// The operator linked in setUp gets one row, for resource 97001, even though the report
		// covers 97001 and 97002.
		assertEquals("97001", new JSONObject(ApiTestSupport.call("GET", HISTORY + "/" + reportId, operator, null, null).body()).getJSONObject("data").getJSONArray("rows").getJSONArray(0).get(0).toString());
		assertEquals(1, new JSONObject(ApiTestSupport.call("GET", HISTORY + "/" + reportId, operator, null, null).body()).getJSONObject("data").getJSONArray("rows").length());
	}

	@Test
	void previewCurrentAlarms() throws Exception {
		// reporttypeid=2 previews current alarms; severity=4 leaves only the alarm of 97002,
		// modified 120000 ms before NOW.
		JSONObject preview = json(get(HISTORY + "/preview?reporttypeid=2&severity=4&resourceids=97001,97002"), 200).getJSONObject("data");
		assertEquals("[[97002,\"rep-mon-2\",\"97700\",4,\"alarm 2\"," + (NOW - 120000) + "]]", rows(preview));
		// An unknown report type id in the preview answers 500.
		assertEquals(500, get(HISTORY + "/preview?reporttypeid=97").statusCode());
	}

	@Test
	void exportPdfAndXls() throws Exception {
		HttpResponse<byte[]> pdf = download(HISTORY + "/" + reportId + "/pdf?period=1");
		assertTrue(pdf.headers().firstValue("content-disposition").get().matches("attachment; filename = Alarm_Report_[0-9_]+\\.pdf"));
		assertEquals(1, new PdfReader(pdf.body()).getNumberOfPages());
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(download(HISTORY + "/" + reportId + "/xls").body()))) {
			// Rows and cells count from 0, so this reads the text column of the third sheet row,
			// which holds event 1.
			assertEquals("event 1", workbook.getSheetAt(0).getRow(2).getCell(4).getStringCellValue());
		}
		// PDF export of a missing configuration answers INTERNAL_DAO_ERROR with 500.
		assertEquals("INTERNAL_DAO_ERROR", json(get(HISTORY + "/97999999/pdf"), 500).getString("code"));
	}

	@Test
	void historyAndItsExport() throws Exception {
		// History filtered to resource 97002 and attribute 97700 returns only event 2.
		JSONObject history = json(get(HISTORY + "/history?period=1&resourceid=97002&attributeid=97700"), 200).getJSONObject("data");
		assertEquals("[[97002,\"rep-mon-2\",\"97700\",4,\"event 2\"," + (NOW - 7200000) + "]]", rows(history));
		HttpResponse<byte[]> xls = download(HISTORY + "/history/xls?resourceid=97002&attributeid=97700");
		assertTrue(xls.headers().firstValue("content-disposition").get().matches("attachment; filename = Alarm_History_Report_[0-9_]+\\.xls"));
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls.body()))) {
			assertEquals("event 2", workbook.getSheetAt(0).getRow(2).getCell(4).getStringCellValue());
		}
		assertEquals(1, new PdfReader(download(HISTORY + "/history/pdf?resourceid=97002&attributeid=97700").body()).getNumberOfPages());
		// A negative period answers 500.
		assertEquals(500, get(HISTORY + "/history?period=-1").statusCode());
	}
}
