/*
 * Exercises the reports API: category lists, advanced reports built from a module and a column
 * list, paging, export, role checks, and the secure file lookup for report files. setUp seeds the
 * shared monitors and alarms through ReportsTestSupport and saves one advanced report, whose id
 * later tests reuse. The json and form helpers send form requests and fail on an unexpected
 * status.
 */
package com.me.apm.reporting.client.api.v3.controller;

import static com.adventnet.appmanager.server.framework.ApiTestSupport.adminKey;
import static com.adventnet.appmanager.server.framework.ApiTestSupport.get;
import static com.adventnet.appmanager.server.framework.ApiTestSupport.user;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.download;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.form;
import static com.me.apm.reporting.client.api.v3.controller.ReportsTestSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APMReportsControllerTest {
	/**
	 * Id of the rep-adv report saved in setUp; the listing, details, generate and export tests
	 * read it.
	 */
	static long reportId;

	@BeforeAll
	static void setUp() throws Exception {
		ReportsTestSupport.monitorsAndAlarms();
		// Column names are sent in lower case; later listings show them stored as
		// RESOURCEID,DISPLAYNAME.
		reportId = json(form("POST", "/reports/advanced", adminKey(), "reportname=rep-adv&description=d&moduleid=monitors&columns=resourceid,displayname"), 200).getJSONObject("data").getLong("id");
	}

	@Test
	void listAllAndOneCategoryByRole() throws Exception {
		JSONObject all = json(get("/reports/list"), 200).getJSONObject("data");
		assertTrue(all.has("ALARM") && all.has("ADVANCED") && all.has("QUERY"));
		// Each ALARM row pairs a report type id with its name, here types 1 and 2.
		assertEquals("[[1,\"Alarm history\"],[2,\"Current alarms\"]]", all.getJSONObject("ALARM").getJSONArray("rows").toString());
		// An OPERATOR user gets the list without the ADVANCED category, which the admin list above
		// does contain.
		JSONObject operator = json(ApiTestSupport.call("GET", "/reports/list", user(97001, "rep-op", "OPERATOR"), null, null), 200).getJSONObject("data");
		assertFalse(operator.has("ADVANCED"));
		// Filtering by reportCategory returns only that one category key; an unknown category
		// answers 404.
		assertEquals(1, json(get("/reports/list?reportCategory=QUERY"), 200).getJSONObject("data").length());
		assertEquals(404, get("/reports/list?reportCategory=NONE").statusCode());
	}

	@Test
	void moduleData() throws Exception {
		// Without an id the endpoint lists all three modules; with an id it returns that module's
		// columns, and an unknown id is rejected with 400.
		assertEquals(3, json(get("/reports/advanced/moduledata"), 200).getJSONArray("data").length());
		assertEquals("[\"SOURCE\",\"CATEGORY\",\"SEVERITY\",\"TEXT\",\"TTIME\"]", json(get("/reports/advanced/moduledata?id=events"), 200).getJSONObject("data").getJSONArray("columns").toString());
		assertEquals("REPORTS_INVALID_PARAMS", json(get("/reports/advanced/moduledata?id=nothing"), 400).getString("code"));
	}

	@Test
	void saveRejectsUnknownColumnOrName() throws Exception {
		// A column outside the module's list, such as password, is refused, and so is a save
		// without reportname.
		assertEquals(400, form("POST", "/reports/advanced", adminKey(), "reportname=x&moduleid=monitors&columns=password").statusCode());
		assertEquals(400, form("POST", "/reports/advanced", adminKey(), "moduleid=monitors").statusCode());
	}

	@Test
	void listAndDetails() throws Exception {
		// A listing row holds the id, name, description, module and the stored upper-case columns.
		assertTrue(json(get("/reports/advanced/list"), 200).getJSONObject("data").getJSONArray("rows").toString().contains("[" + reportId + ",\"rep-adv\",\"d\",\"monitors\",\"RESOURCEID,DISPLAYNAME\"]"));
		assertEquals("rep-adv", json(get("/reports/advanced/" + reportId + "/edit"), 200).getJSONObject("data").getString("name"));
		assertEquals("RESOURCEID,DISPLAYNAME", json(get("/reports/advanced/" + reportId + "/copy"), 200).getJSONObject("data").getString("columns"));
	}

	@Test
	void unknownReportAnswersTheMappedError() throws Exception {
		// Each endpoint maps a missing report to its own code, all with status 500: copy gives
		// REPORT_NOT_FOUND, edit gives INTERNAL_DAO_ERROR, and generate, edit-save and export give
		// INTERNAL_SERVER_ERROR.
		assertEquals("REPORT_NOT_FOUND", json(get("/reports/advanced/97999999/copy"), 500).getString("code"));
		assertEquals("INTERNAL_DAO_ERROR", json(get("/reports/advanced/97999999/edit"), 500).getString("code"));
		assertEquals("INTERNAL_SERVER_ERROR", json(get("/reports/advanced/97999999/generate-report"), 500).getString("code"));
		assertEquals("INTERNAL_SERVER_ERROR", json(form("POST", "/reports/advanced/edit", adminKey(), "reportid=97999999&moduleid=monitors"), 500).getString("code"));
		assertEquals("INTERNAL_SERVER_ERROR", json(get("/reports/advanced/exportreport/pdf/97999999"), 500).getString("code"));
		// savecopy and delete answer 200 and signal failure only through message ERROR, while ids
		// that are not numbers give REPORTS_INVALID_PARAMS with 500.
		assertEquals("ERROR", json(form("POST", "/reports/advanced/savecopy", adminKey(), "reportid=97999999&reportname=c"), 200).getString("message"));
		assertEquals("ERROR", json(form("DELETE", "/reports/advanced", adminKey(), "reportids=97999999"), 200).getString("message"));
		assertEquals("REPORTS_INVALID_PARAMS", json(form("DELETE", "/reports/advanced", adminKey(), "reportids=a,b"), 500).getString("code"));
	}

	@Test
	void editCopyAndDelete() throws Exception {
		long id = json(form("POST", "/reports/advanced", adminKey(), "reportname=rep-edit&moduleid=monitors"), 200).getJSONObject("data").getLong("id");
		// The edit sends no reportname, yet the answer keeps rep-edit while the module and columns
		// change.
		JSONObject edited = json(form("POST", "/reports/advanced/edit", adminKey(), "reportid=" + id + "&moduleid=alarms&columns=source,severity"), 200).getJSONObject("data");
		assertEquals("rep-edit alarms SOURCE,SEVERITY", edited.getString("name") + " " + edited.getString("moduleid") + " " + edited.getString("columns"));
		// A successful savecopy answer has no message key; the copy's id is then read from the
		// table as the highest id named rep-copy.
		assertFalse(json(form("POST", "/reports/advanced/savecopy", adminKey(), "reportid=" + id + "&reportname=rep-copy"), 200).has("message"));
		long copy = ReportsTestSupport.id("SELECT MAX(ID) FROM AM_ADVANCED_REPORTS WHERE NAME = ?", "rep-copy");
		// The copy carries the edited columns; the original was first saved without any.
		assertEquals("SOURCE,SEVERITY", json(get("/reports/advanced/" + copy + "/edit"), 200).getJSONObject("data").getString("columns"));
		assertFalse(json(form("DELETE", "/reports/advanced", adminKey(), "reportids=" + id + "," + copy), 200).has("message"));
		// After the delete, editing the copy answers 500, as for any unknown report.
		assertEquals(500, get("/reports/advanced/" + copy + "/edit").statusCode());
	}

	@Test
	void generatePagedPreviewAndColumnsOnly() throws Exception {
		// fetchFromRowNumber=2 with rowsToFetch=3 returns three rows, and the column names are
		// echoed as sent, in lower case.
		JSONObject page = json(form("POST", "/reports/advanced/generate", adminKey(), "moduleid=monitors&columns=resourceid&fetchFromRowNumber=2&rowsToFetch=3"), 200).getJSONObject("data");
		assertEquals("[\"resourceid\"]", page.getJSONArray("columns").toString());
		assertEquals(3, page.getJSONArray("rows").length());
		// Without both paging bounds the report runs as a preview of 10 rows.
		assertEquals(10, json(form("POST", "/reports/advanced/generate", adminKey(), "moduleid=monitors&rowsToFetch=3"), 200).getJSONObject("data").getJSONArray("rows").length());
		// getColumnDetails=TRUE returns only the column list, with no rows.
		JSONObject columns = json(form("POST", "/reports/advanced/generate", adminKey(), "moduleid=events&getColumnDetails=TRUE"), 200).getJSONObject("data");
		assertEquals("{\"columns\":[\"SOURCE\",\"CATEGORY\",\"SEVERITY\",\"TEXT\",\"TTIME\"]}", columns.toString());
		// users is not one of the modules, so generate refuses it with 400.
		assertEquals("REPORTS_INVALID_PARAMS", json(form("POST", "/reports/advanced/generate", adminKey(), "moduleid=users"), 400).getString("code"));
	}

	@Test
	void pagesGiveEachRowOnce() throws Exception {
		// Inserts sixteen events, ids 97041 to 97056, all with source 97050 so they can be picked
		// out of pages that also hold other events.
		for (int i = 41; i <= 56; i++) {
			ReportsTestSupport.sql("INSERT INTO Event (ID, SOURCE, TEXT) VALUES (?, 97050, ?)", 97000L + i, "paged " + i);
		}
		List<String> seen = new ArrayList<String>();
		JSONArray rows;
		// Walks pages of three starting at row 1, then 4, 7 and so on, and stops at the first
		// empty page; row numbers count from 1.
		for (int from = 1; (rows = json(form("POST", "/reports/advanced/generate", adminKey(), "moduleid=events&columns=source,text&rowsToFetch=3&fetchFromRowNumber=" + from), 200).getJSONObject("data").getJSONArray("rows")).length() > 0; from += 3) {
			for (int i = 0; i < rows.length(); i++) {
				if (rows.getJSONArray(i).getLong(0) == 97050) {
					seen.add(rows.getJSONArray(i).getString(1));
				}
			}
		}
		// The rows are deleted before the assertions, so a failed count does not leave them behind
		// for other tests.
		ReportsTestSupport.sql("DELETE FROM Event WHERE SOURCE = 97050");
		// Sixteen rows seen and sixteen distinct means the pages neither skip nor repeat a row.
		assertEquals(16, seen.size());
		assertEquals(16, new HashSet<String>(seen).size());
	}

	@Test
	void generateSavedReport() throws Exception {
		JSONObject data = json(get("/reports/advanced/" + reportId + "/generate-report"), 200).getJSONObject("data");
		assertEquals("rep-adv", data.getString("name"));
		// Monitor 97003 comes from monitorsAndAlarms and appears with the saved resourceid and
		// displayname columns.
		assertTrue(data.getJSONArray("rows").toString().contains("[97003,\"rep-mon-3\"]"));
	}

	@Test
	void exportPdfAndExcel() throws Exception {
		HttpResponse<byte[]> pdf = download("/reports/advanced/exportreport/pdf/" + reportId);
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
		assertTrue(pdf.headers().firstValue("content-disposition").get().matches("attachment; filename = Advanced_Report_[0-9_]+\\.pdf"));
		assertTrue(new PdfReader(pdf.body()).getNumberOfPages() >= 1);
		// The csv export path answers an Excel workbook, not text.
		HttpResponse<byte[]> xls = download("/reports/advanced/exportreport/csv/" + reportId);
		assertEquals("application/vnd.ms-excel", xls.headers().firstValue("Content-Type").get());
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls.body()))) {
			assertEquals("displayname", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	void rolesHold() throws Exception {
		String operator = user(97001, "rep-op", "OPERATOR");
		// OPERATOR is refused with 403 for both listing and generating advanced reports, while
		// DELEGATEDADMIN may list.
		assertEquals(403, ApiTestSupport.call("GET", "/reports/advanced/list", operator, null, null).statusCode());
		assertEquals(403, form("POST", "/reports/advanced/generate", operator, "moduleid=monitors").statusCode());
		assertEquals(200, ApiTestSupport.call("GET", "/reports/advanced/list", user(97002, "rep-da", "DELEGATEDADMIN"), null, null).statusCode());
	}

	@Test
	void secureFileStaysInsideItsFolder() throws Exception {
		String folder = AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER.getCanonicalPath();
		// A plain file name resolves directly under the folder's canonical path.
		assertEquals(folder + "/a.pdf", AMSecurityUtil.getSecureFile(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER, "a.pdf", false).getPath());
		// A name that climbs out of the folder with .. raises IOException instead of returning a
		// file.
		assertThrows(IOException.class, () -> AMSecurityUtil.getSecureFile(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER, folder + "/../conf/AMServer.properties", true));
	}
}
