/*
 * Drives the v3 server agent API end to end. It covers install details, the agent list with its
 * counts and operator scoping, the manage, unmanage and upgrade actions, and deletion with the
 * delete action the agent then receives. It also covers status reports in PDF and Excel, and data
 * collection logs with raw data. Each test builds its agents with agent, which wipes and reinserts
 * every row for a fixed 9401xx id so the tests can rerun. A placeholder upgrade package under the
 * 1300 folder exists for the whole class, and the operator's monitor assignments are cleared
 * before each test.
 */
package com.me.apm.common.api.v3.controller;

import static com.adventnet.appmanager.server.framework.ApiTestSupport.call;
import static com.adventnet.appmanager.server.framework.ApiTestSupport.get;
import static com.adventnet.appmanager.server.framework.ApiTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.serveragent.ServerAgentServletTest;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.utils.client.CommonAPIUtil;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class APMAgentsControllerTest {
	/**
	 * API key of operator user 940190, used wherever results must be limited to that user's
	 * assigned monitors.
	 */
	private static String operator;
	/**
	 * Upgrade folder for build 1300; together with the package written into it, the tests below
	 * expect agents on older builds to be offered an upgrade.
	 */
	private static File upgradeDir;

	@BeforeAll
	static void setUp() throws Exception {
		operator = ApiTestSupport.user(940190, "agentop", "OPERATOR");
		// The package stays in place until tearDown removes the whole folder, so every test in the
		// class sees it.
		upgradeDir = new File(System.getProperty("webnms.rootdir"), "resources/server_agent/upgrade/linux/1300");
		upgradeDir.mkdirs();
		Files.writeString(new File(upgradeDir, "agent.tar.gz").toPath(), "agent");
	}

	@BeforeEach
	void clearOperatorMonitors() throws Exception {
		// agent only ever adds assignments, so without this the operator's list would also contain
		// agents from earlier tests.
		AMConnectionPool.executeUpdate("DELETE FROM AM_USERRESOURCESTABLE WHERE USERID = 940190");
	}

	@AfterAll
	static void tearDown() throws Exception {
		FileUtils.deleteDirectory(upgradeDir);
	}

	/** A registered agent as the handlers store it; assigned to the test operator when mine. */
	private static void agent(long id, String name, String type, String version, int status, boolean mine) throws Exception {
		// Each string pairs a table with its key column, giving for example "DELETE FROM
		// AM_HOSTINFO WHERE RESOURCEID = ?". Clearing every table first means the inserts never
		// conflict, and no old actions, file collector requests or raw data leak into the test.
		for (String table : new String[] {"AM_ManagedObject WHERE RESOURCEID", "AM_HOSTINFO WHERE RESOURCEID", "AM_SERVER_AGENT_INFO WHERE AGENTKEY", "AM_UnManagedNodes WHERE RESID", "AM_SERVER_AGENT_ACTIONS WHERE RESOURCEID", "AM_SERVER_AGENT_FC_REQUESTS WHERE RESOURCEID", "AM_SERVER_AGENT_RAWDATA WHERE RESOURCEID"}) {
			AMConnectionPool.executeUpdate("DELETE FROM " + table + " = ?", id);
		}
		AMConnectionPool.executeUpdate("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (?, ?, ?, ?)", id, "host" + id, name, type);
		AMConnectionPool.executeUpdate("INSERT INTO AM_HOSTINFO (RESOURCEID, ISAGENT, IPADDRESS) VALUES (?, 1, '10.9.0.1')", id);
		// status and version are stored as given. A null version is how the list test makes an
		// agent unreadable.
		AMConnectionPool.executeUpdate("INSERT INTO AM_SERVER_AGENT_INFO (AGENTKEY, RESOURCE_TYPE, HOSTNAME, IPADDRESS, VERSION, LASTUPDATEDTIME, STATUS) VALUES (?, ?, ?, '10.9.0.1', ?, ?, ?)", id, type, "host" + id, version, System.currentTimeMillis(), status);
		if (mine) {
			// Only agents flagged mine are assigned to the operator; the rest are visible to other
			// callers but not to the operator.
			AMConnectionPool.executeUpdate("INSERT INTO AM_USERRESOURCESTABLE (USERID, RESOURCEID) VALUES (940190, ?) ON CONFLICT DO NOTHING", id);
		}
	}

	private static byte[] bytes(String path, String apiKey) throws Exception {
		// Calls the web server port directly with the apikey header so the body comes back as raw
		// bytes. A status other than 200 fails with the path as the message.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + EnterpriseUtil.getAMServerProperties().getProperty("am.webserver.port") + "/api/v3" + path)).header("apikey", apiKey).build();
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	private static String pdfText(byte[] pdf) throws Exception {
		// Only page 1 is read, so the report assertions rely on the report fitting on one page.
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
	}

	/**
	 * Returns cell A1 of the first sheet followed by the given column of every row with index
	 * above 2; rows 1 and 2 are skipped. A sheet with a title, two more rows and one agent row
	 * therefore yields [title, agent name]. A row lacking that cell throws.
	 */
	private static List<String> xlsColumn(byte[] xls, int column) throws Exception {
		List<String> values = new ArrayList<>();
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			HSSFSheet sheet = workbook.getSheetAt(0);
			values.add(sheet.getRow(0).getCell(0).getStringCellValue());
			for (Row row : sheet) {
				if (row.getRowNum() > 2) {
					values.add(row.getCell(column).getStringCellValue());
				}
			}
		}
		return values;
	}

	@Test
	void installDetails() throws Exception {
		Properties props = EnterpriseUtil.getAMServerProperties();
		JSONObject data = new JSONObject(get("/detail").body()).getJSONObject("data");
		String host = props.getProperty("am.host.name");
		assertEquals(host, data.getString("apmHostName"));
		assertEquals(props.getProperty("am.webserver.port"), data.getString("agentHTTPPort"));
		// The installer path is build 1205, while the upgrade package used elsewhere is build
		// 1300.
		assertTrue(data.getString("linuxHttpsInstallCmd").contains("-host=" + host + " -port=" + data.getString("agentHTTPSPort") + " -path=/resources/server_agent/installer/linux/1205/"));
		assertTrue(data.getString("linuxInstallerWgetCmd").contains("https://" + host + ":" + data.getString("agentHTTPSPort") + "/resources/server_agent/installer/linux/1205/"));
		assertTrue(data.has("windowsAgentUrl"));
		assertTrue(new File(System.getProperty("webnms.rootdir"), "resources/server_agent/installer/windows").isDirectory());
	}

	@Test
	void listSortedWithCountsAndOperatorSeesOnlyItsOwn() throws Exception {
		agent(940101, "b-web", "Linux", "1200", 1, true);
		agent(940102, "down", "Linux", "1205", 3, true);
		agent(940103, "service", "Windows 2019", "12.0.5", 2, true);
		agent(940104, "A-web", "Linux", "1300", 1, true);
		agent(940105, "c-web", "Linux", "1205", 1, true);
		agent(940106, "other", "Linux", "1205", 1, false);
		// c-web is unmanaged, and 940106 is the only agent not assigned to the operator.
		DataCollectionControllerUtil.updateUnManageMonitors(new String[] {"940105"}, null);

		JSONObject body = new JSONObject(call("GET", "/server", operator, null, null).body());
		JSONArray rows = body.getJSONArray("data");
		List<Long> keys = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			keys.add(rows.getJSONObject(i).getLong("agentKey"));
		}
		// The expected order has the status 3 agent first, then status 2, then the status 1 agents
		// as A-web, b-web, c-web regardless of case. 940106 is absent because the operator does
		// not own it.
		assertEquals(List.of(940102L, 940103L, 940104L, 940101L, 940105L), keys);
		// The stored status 3 is reported as agentStatus 0.
		assertEquals(0, rows.getJSONObject(0).getInt("agentStatus"));
		assertEquals("Unmanaged", rows.getJSONObject(4).getString("monitorStatus"));
		// Row 3 is 940101 on build 1200, below the 1300 package. Row 2 is 940104, already on 1300.
		assertTrue(rows.getJSONObject(3).getBoolean("upgradeAvailable"));
		assertFalse(rows.getJSONObject(2).getBoolean("upgradeAvailable"));
		// Whitespace is stripped so only keys, values and order are compared. Counted over the
		// operator's five agents, one is down (status 3) and two communicate (940101 and 940104;
		// the unmanaged 940105 is counted apart). One does not communicate (status 2), and one is
		// unmanaged.
		assertEquals("{\"AGENT_DOWN_COUNT\":1,\"TOTAL_AGENT_COUNT\":5,\"AGENT_COMMUNICATING_COUNT\":2,\"AGENT_NOT_COMMUNICATING_COUNT\":1,\"AGENT_UNMANAGED_COUNT\":1}", body.getJSONObject("meta").toString().replaceAll("\\s", ""));
		// The admin key produces no operator restriction, so the condition is empty.
		assertEquals("", CommonAPIUtil.getConditionForOperator(ApiTestSupport.adminKey()));

		agent(940107, "no-version", "Linux", null, 1, true);
		try {
			// A null version makes the whole list fail with 500 rather than skipping the row.
			assertEquals(500, call("GET", "/server", operator, null, null).statusCode(), "an agent that cannot be read fails the list");
		} finally {
			// The row stays in the table after this test, so it is given a version to keep later
			// admin list calls working.
			AMConnectionPool.executeUpdate("UPDATE AM_SERVER_AGENT_INFO SET VERSION = '1205' WHERE AGENTKEY = 940107");
		}
	}

	@Test
	void manageUnmanageAndUpgrade() throws Exception {
		agent(940111, "act", "Linux", "1200", 1, false);
		agent(940112, "latest", "Linux", "1300", 1, false);
		// Here the action segment is written UnManage, while below it is written unmanage and
		// upgrade in lower case.
		assertEquals("{\"message\":\"The agent on host940111 is unmanaged.\"}", send("POST", "/server/940111/UnManage", null).body());
		assertTrue(DataCollectionControllerUtil.isUnManaged("940111"));
		assertEquals("{\"message\":\"The agent on host940111 is managed again.\"}", send("POST", "/server/940111/manage", null).body());
		assertFalse(DataCollectionControllerUtil.isUnManaged("940111"));
		assertEquals("{\"message\":\"The agent on host940111 will be upgraded at its next contact.\"}", send("POST", "/server/940111/upgrade", null).body());
		// An upgrade is queued as an AGENT_UPGRADE action for the agent to pick up, not carried
		// out at once.
		assertTrue(ServerAgentUtil.checkSpecificActionStatus("AGENT_UPGRADE", 940111));

		// 940112 is already on build 1300, the same as the package, so no action is queued.
		assertEquals("{\"message\":\"No upgrade is available for the agent on host940112.\"}", send("POST", "/server/940112/upgrade", null).body());
		assertFalse(ServerAgentUtil.checkSpecificActionStatus("AGENT_UPGRADE", 940112));
		assertEquals("{\"message\":\"No such agent is deployed.\"}", send("POST", "/server/940199/unmanage", null).body());
		// An unknown action name answers 400 rather than a message.
		HttpResponse<String> bad = send("POST", "/server/940111/restart", null);
		assertEquals(400, bad.statusCode());
		assertTrue(bad.body().contains("Invalid action type"));
	}

	@Test
	void deletedAgentGetsItsDeleteActionOnceAndBadIdsAreRejected() throws Exception {
		agent(940121, "gone1", "Linux", "1205", 1, false);
		agent(940122, "gone2", "Windows 2019", "1205", 2, false);
		// The session key lets the later status call authenticate as agent 940121.
		AMConnectionPool.executeUpdate("UPDATE AM_SERVER_AGENT_INFO SET SESSIONKEY = 'session-940121' WHERE AGENTKEY = 940121");
		// The second id has a leading space, and the request still succeeds.
		HttpResponse<String> deleted = send("DELETE", "/server", "{\"agentIds\":[\"940121\",\" 940122\"]}");
		assertEquals("{\"message\":\"The selected agents have been deleted.\"}", deleted.body());
		// Checks that no agentKey beginning with 94012 is left in the admin list.
		assertFalse(get("/server").body().contains("\"agentKey\":94012"));
		// Deleting the same id again returns this plain text instead of the success message.
		assertEquals("Invalid agent: host940121", send("DELETE", "/server", "{\"agentIds\":[\"940121\"]}").body());

		String status = "apikey=" + ServerAgentServletTest.KEY + "&agentkey=940121&sessionkey=session-940121&bno=1300&type=heartbeat";
		// Calls the agent status endpoint as the deleted agent, sending a heartbeat from build
		// 1300.
		HttpResponse<String> next = ServerAgentServletTest.call("status", status, null);
		assertEquals(200, next.statusCode(), next.body());
		assertEquals("DELETE_MONITORING", new JSONObject(next.body()).getJSONArray("actions").getJSONObject(0).getString("requestType"));
		// The first heartbeat receives DELETE_MONITORING and the second is refused with 403, so
		// the action is delivered only once.
		assertEquals(403, ServerAgentServletTest.call("status", status, null).statusCode());

		// An empty list, a missing agentIds field and a non-numeric id are each rejected with 400.
		for (String body : new String[] {"{\"agentIds\":[]}", "{}", "{\"agentIds\":[\"abc\"]}"}) {
			assertEquals(400, send("DELETE", "/server", body).statusCode(), body);
		}
	}

	@Test
	void agentReportsByStatus() throws Exception {
		agent(940131, "report-up", "Linux", "1205", 1, true);
		agent(940132, "report-down", "Linux", "1205", 2, true);
		agent(940133, "report-off", "Linux", "1205", 4, true);
		// The stored statuses are 1, 2 and 4, and 940133 is also unmanaged.
		DataCollectionControllerUtil.updateUnManageMonitors(new String[] {"940133"}, null);

		// Per this assertion, status 4 in the path returns all three of the operator's agents.
		String all = pdfText(bytes("/server/report/pdf/4", operator));
		assertTrue(all.contains("Server Agents") && all.contains("report-up") && all.contains("report-down") && all.contains("report-off"), all);
		// Status 3 gives only report-off, the unmanaged agent, even though its stored status is 4.
		// Status 2 gives report-down.
		assertEquals(List.of("Server Agents", "report-off"), xlsColumn(bytes("/server/report/excel/3", operator), 0));
		assertEquals(List.of("Server Agents", "report-down"), xlsColumn(bytes("/server/report/excel/2", operator), 0));
		// A status that matches no agent answers 400 instead of an empty report.
		assertEquals(400, call("GET", "/server/report/pdf/9", operator, null, null).statusCode(), "no agent in that status");
	}

	@Test
	void agentLogsRawDataAndLogReports() throws Exception {
		agent(940141, "logged", "Linux", "1205", 1, false);
		// A fixed collection time lets the raw data URL address the entry exactly.
		long collected = 1765990000000L;
		// The assertions below read collected back as collectionTime and 40 as reqProcessTime.
		ServerAgentUtil.addFileCollectorRequestEntry(940141, "SUCCESS", collected + 60000, collected, 2.5f, 40);
		ServerAgentUtil.insertAgentRawData("{\"cpu\":12}", 940141, collected);

		JSONObject log = new JSONObject(get("/logs/940141").body()).getJSONArray("data").getJSONObject(0);
		assertEquals("SUCCESS", log.getString("status"));
		assertEquals(collected, log.getLong("collectionTime"));
		assertEquals(40, log.getInt("reqProcessTime"));
		// processType is Pending even though the status is SUCCESS.
		assertEquals("Pending", log.getString("processType"));
		JSONObject raw = new JSONObject(get("/json/940141/" + collected).body()).getJSONArray("data").getJSONObject(0);
		assertEquals("{\"cpu\":12}", raw.getString("data"));
		// A time with no raw data gives an empty data array, not an error.
		assertEquals(0, new JSONObject(get("/json/940141/1").body()).getJSONArray("data").length());

		String pdf = pdfText(bytes("/logs/report/pdf/940141", ApiTestSupport.adminKey()));
		assertTrue(pdf.contains("Data collection log of logged") && pdf.contains("SUCCESS"), pdf);
		// Column 2 holds the title from A1 and then the first log row's status.
		assertEquals(List.of("Data collection log of logged", "SUCCESS"), xlsColumn(bytes("/logs/report/excel/940141", ApiTestSupport.adminKey()), 2).subList(0, 2));
		// An agent with no logs answers 400 instead of an empty sheet.
		assertEquals(400, get("/logs/report/excel/940199").statusCode(), "no logs");
	}
}
