/*
 * Drives the APM Insight REST endpoints end to end over HTTP against a started test server. Rows
 * are seeded once for application 95100, its instances 95101 and 95102, and group 95300. The
 * helpers send each request through ApiTestSupport.call, assert the expected status with the body
 * as message, and parse the JSON reply; get() also unwraps the "data" object of an admin GET. All
 * tests share the seeded rows and server-wide global config, so several tests undo their changes
 * at the end to leave the seeded state for the others. The snapshot test runs a one-shot local
 * SMTP listener in a thread to capture what the server mails.
 */
package com.calvodex.apminsight.apm.client.api.v3.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.calvodex.apminsight.apm.util.APMInsightAPMConstants;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APMInsightControllerTest {
	/**
	 * Captured once when the class loads, so every seeded event time and every query window below
	 * is measured from the same instant; e.g. the 'old' event sits at NOW minus three days and the
	 * custom window spans NOW minus four days to NOW minus one day.
	 */
	static final long NOW = System.currentTimeMillis();
	static String userKey, operatorKey;

	/**
	 * Runs any SQL, including INSERT and DELETE, through the row-fetching call and discards what
	 * it returns; the varargs fill the ? placeholders in order.
	 */
	static void exec(String sql, Object... args) throws Exception {
		APMInsightDBUtil.getRows(sql, args);
	}

	/**
	 * Fails the test when the status differs from the expected one, using the body as the failure
	 * message. An empty body gives null instead of a JSON parse error, so callers that chain on
	 * the result need a non-empty reply.
	 */
	static JSONObject data(String method, String path, String key, String type, String body, int status) throws Exception {
		HttpResponse<String> response = ApiTestSupport.call(method, "/apminsight/" + path, key, type, body);
		assertEquals(status, response.statusCode(), response.body());
		return response.body().isEmpty() ? null : new JSONObject(response.body());
	}

	/**
	 * Admin GET that must answer 200; returns only the "data" member of the reply.
	 */
	static JSONObject get(String path) throws Exception {
		return data("GET", path, ApiTestSupport.adminKey(), null, null, 200).getJSONObject("data");
	}

	/**
	 * Builds a multipart body from alternating name and value arguments with the fixed boundary
	 * XB, so an odd count reads past the array. A field named "file" also gets a filename equal to
	 * its value, and that value is its content too; e.g. ("limit", "25") becomes one part named
	 * limit holding 25, followed by the closing --XB--.
	 */
	static JSONObject multipart(String method, String path, int status, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			String file = fields[i].equals("file") ? "; filename=\"" + fields[i + 1] + "\"" : "";
			body.append("--XB\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append('"').append(file).append("\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		return data(method, path, ApiTestSupport.adminKey(), "multipart/form-data; boundary=XB", body + "--XB--\r\n", status);
	}

	/**
	 * Reads the error code from a response whose status was not asserted, for checks that only
	 * compare the code.
	 */
	static String error(HttpResponse<String> response) {
		return new JSONObject(response.body()).getString("code");
	}

	/**
	 * Runs once before all tests: starts the server, creates the two non-admin users and seeds
	 * rows. ON CONFLICT DO NOTHING keeps existing rows when the database is reused, while the
	 * DELETE statements reset state that earlier runs may have changed.
	 */
	@BeforeAll
	static void data() throws Exception {
		ApiTestSupport.start();
		userKey = ApiTestSupport.user(95001, "apmi-user", "USERS");
		operatorKey = ApiTestSupport.user(95002, "apmi-operator", "OPERATOR");
		// Application 95100 with instances 95101 and 95102, plus group 95300, which is made the
		// parent of 95101 below.
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (95100, 'shop', 'Shop', 'APM-Insight-Application'), (95101, 'shop-1', 'Shop 1', 'APM-Insight-Instance'), (95102, 'shop-2', 'Shop 2', 'APM-Insight-Instance'), (95300, 'group', 'Shop group', 'HAI') ON CONFLICT DO NOTHING");
		// The two instances differ in version and in their Java Version JSON; the old-agent and
		// up/down assertions on 95101 and 95102 rest on these two rows.
		exec("INSERT INTO apm_instances VALUES (95101, 95100, 'JAVA', 2.3, '0.0', 'host-a', 1, '{\"Java Version\":\"1.7.0_80\"}'), (95102, 95100, 'JAVA', 5.0, '0.0', 'host-b', 0, '{\"Java Version\":\"11.0.2\"}') ON CONFLICT DO NOTHING");
		exec("INSERT INTO AM_PARENTCHILDMAPPER VALUES (95300, 95101) ON CONFLICT DO NOTHING");
		// Assigns application 95100 to the operator; the operator-scoped info, home and inventory
		// calls see both instances through this row.
		exec("INSERT INTO AM_USERRESOURCESTABLE VALUES (95002, 95100) ON CONFLICT DO NOTHING");
		// Clears unmanaged marks left behind so every test starts with all three resources
		// managed.
		exec("DELETE FROM AM_UnManagedNodes WHERE RESID IN (95100, 95101, 95102)");
		// Adds 120 component entities to 95100 through generate_series; the instance info test
		// expects compUsedCount to be exactly 120.
		exec("INSERT INTO APM_APP_ENTITIES SELECT 95100, 'APPLICATION_COMP_LIST_ID_VS_OBJECT', 'component' || g, g FROM generate_series(1, 120) g ON CONFLICT DO NOTHING");
		// Replaces the transaction events with four fixed rows: three 60, 30 and 20 seconds before
		// NOW, and one three days old, for the period and custom-range summaries.
		exec("DELETE FROM APM_TXN_EVENTS WHERE APPLICATIONID = 95100");
		exec("INSERT INTO APM_TXN_EVENTS VALUES (95100, 1, '/cart', 'HTTP', 1, 1, 'slow', ?), (95100, 1, '/cart', 'HTTP', 1, 5, 'clear', ?), (95100, 2, 'report', 'BGT', 0, 1, 'slow', ?), (95100, 2, 'report', 'BGT', 0, 1, 'old', ?)", NOW - 60000, NOW - 30000, NOW - 20000, NOW - 3 * 86400000L);
		// Seeds the cached last-communication time of 95101 that the poll-time test reads back
		// unchanged.
		exec("INSERT INTO APM_CACHE VALUES ('AGENT_LAST_COMMUNICATION_TIME_95101', '17 Dec 2026 10:00:00') ON CONFLICT DO NOTHING");
	}

	@Test
	void licenceKeyAndLicenceCheck() throws Exception {
		// The admin sees the insight key and a USERS key gets 403. checkLicense is open to that
		// user and reports each basic agent type as unlicensed, their count as the unlicensed
		// total, and no monitor adding.
		assertEquals(Constants.getInsightKey(), get("licensekey").getString("licenseKey"));
		assertEquals(403, ApiTestSupport.call("GET", "/apminsight/licensekey", userKey, null, null).statusCode());
		JSONObject licence = data("GET", "checkLicense", userKey, null, null, 200).getJSONObject("data");
		for (String type : APMInsightAPMConstants.BASIC_AGENT_TYPES) {
			assertFalse(licence.getBoolean(type));
		}
		assertEquals(APMInsightAPMConstants.BASIC_AGENT_TYPES.length, licence.getInt("totalUnlicensedAddons"));
		assertFalse(licence.getBoolean("isaddMonitorAllowed"));
	}

	@Test
	void manageStopsAtLicenceAndOperatorNeedsAFlag() throws Exception {
		// Sets both operator flags to false so each result depends only on the flag toggled below.
		// Manage fails with ADDON_NOT_AVAILABLE even for the admin, and the operator's action
		// links go from empty to including unmanage once the unmanage-and-reset flag is true.
		DBUtil.insertOrUpdateGlobalConfigValue("allowOperatorManage", "false");
		DBUtil.insertOrUpdateGlobalConfigValue("allowOperatorUnmanageAndReset", "false");
		assertEquals("ADDON_NOT_AVAILABLE", error(ApiTestSupport.call("POST", "/apminsight/ins/95101/manage?resourceId=95101", ApiTestSupport.adminKey(), null, null)));
		assertEquals("USER_UNAUTHORIZED_TO_UNMANAGE", error(ApiTestSupport.call("POST", "/apminsight/app/95100/unmanage?resourceId=95100", operatorKey, null, null)));
		assertTrue(data("GET", "ins/95101/actions", operatorKey, null, null, 200).getJSONObject("data").getJSONObject("actionLinks").isEmpty());
		DBUtil.insertOrUpdateGlobalConfigValue("allowOperatorUnmanageAndReset", "true");
		assertTrue(data("GET", "ins/95101/actions", operatorKey, null, null, 200).getJSONObject("data").getJSONObject("actionLinks").has("unmanage"));
		assertEquals("ADDON_NOT_AVAILABLE", error(ApiTestSupport.call("POST", "/apminsight/app/95100/manage?resourceId=95100", operatorKey, null, null)));
		// Restores the flag to false, the value this test started from.
		DBUtil.insertOrUpdateGlobalConfigValue("allowOperatorUnmanageAndReset", "false");
	}

	@Test
	void unmanageApplicationCoversItsInstances() throws Exception {
		// Unmanaging the application alone also marks instance 95102 unmanaged, and the operator
		// then counts two unmanaged instances.
		data("POST", "app/95100/unmanage?resourceId=95100", ApiTestSupport.adminKey(), null, null, 200);
		assertFalse(get("ins/95102/info").getBoolean("managed"));
		assertEquals(2, data("GET", "info/instances", operatorKey, null, null, 200).getJSONObject("data").getInt("unmanaged"));
		// Removes the marks again because other tests assume managed resources; e.g. the info test
		// asserts managed is true.
		exec("DELETE FROM AM_UnManagedNodes WHERE RESID IN (95100, 95101, 95102)");
	}

	@Test
	void deleteApplicationAndItsInstances() throws Exception {
		// Seeds a separate application 95200 with one instance so the delete leaves the shared
		// 95100 data alone.
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (95200, 'old', 'Old', 'APM-Insight-Application'), (95201, 'old-1', 'Old 1', 'APM-Insight-Instance') ON CONFLICT DO NOTHING");
		exec("INSERT INTO apm_instances (RESOURCEID, APPLICATIONID, TYPE) VALUES (95201, 95200, 'RUBY') ON CONFLICT DO NOTHING");
		// The operator gets 403 before the admin delete succeeds. Afterwards no managed-object or
		// instance rows of 95200 remain, and the active-instance count in global config is still a
		// whole number.
		assertEquals(403, ApiTestSupport.call("DELETE", "/apminsight/app/95200?resourceId=95200", operatorKey, null, null).statusCode());
		data("DELETE", "app/95200?resourceId=95200", ApiTestSupport.adminKey(), null, null, 200);
		assertTrue(APMInsightDBUtil.getRows("SELECT RESOURCEID FROM AM_ManagedObject WHERE RESOURCEID IN (95200, 95201) UNION SELECT RESOURCEID FROM apm_instances WHERE APPLICATIONID = 95200").isEmpty());
		assertTrue(DBUtil.getGlobalConfigValue("am.apminsight.active.instances").matches("\\d+"));
	}

	@Test
	void instanceInfoWithUsageAndDismissedAlert() throws Exception {
		// Removes a dismiss flag left by an earlier run, so oldLicensedAgent on 95102 starts true
		// and the dismiss-alert call can turn it false.
		exec("DELETE FROM AM_GLOBALCONFIG WHERE NAME = 'am.apminsight.hide.oldagent.msg.95102'");
		JSONObject info = get("ins/95101/info");
		assertEquals("JAVA", info.getString("agentType"));
		assertTrue(info.getBoolean("oldAgent"));
		assertTrue(info.getBoolean("managed"));
		assertEquals(120, info.getJSONObject("utilizationInfo").getInt("compUsedCount"));
		assertTrue(get("ins/95102/info").getBoolean("oldLicensedAgent"));
		data("PUT", "ins/95102/agent/dismiss-alert", ApiTestSupport.adminKey(), null, null, 200);
		assertFalse(get("ins/95102/info").getBoolean("oldLicensedAgent"));
	}

	@Test
	void actionsByRole() throws Exception {
		// The admin sees three action links on the application and four on an instance; a USERS
		// key gets 403 on the actions endpoint.
		assertEquals(3, get("app/95100/actions").getJSONObject("actionLinks").length());
		assertEquals(4, get("ins/95101/actions").getJSONObject("actionLinks").length());
		assertEquals(403, ApiTestSupport.call("GET", "/apminsight/ins/95101/actions", userKey, null, null).statusCode());
	}

	@Test
	void infoAndHomeCacheOfAssignedResources() throws Exception {
		// The operator's counts cover only the assigned application: two instances on two hosts,
		// one up and one down, with display names keyed by resource id.
		JSONObject instances = data("GET", "info/instances", operatorKey, null, null, 200).getJSONObject("data");
		assertEquals(2, instances.getInt("instances"));
		assertEquals(2, instances.getInt("hosts"));
		assertEquals(1, instances.getInt("upcount"));
		assertEquals(1, instances.getInt("downcount"));
		assertEquals("Shop 1", instances.getJSONObject("displayNameCache").getString("95101"));
		JSONObject home = data("GET", "home/cache", operatorKey, null, null, 200).getJSONObject("data");
		assertEquals(1, home.getInt("applicationsCount"));
		assertEquals(10, home.getInt("retentionPeriod"));
		assertEquals(1, data("GET", "info/applications", operatorKey, null, null, 200).getJSONObject("data").getInt("upcount"));
	}

	@Test
	void viewConfigAndPreference() throws Exception {
		String form = "application/x-www-form-urlencoded";
		// PUT view answers success when the view changes and an empty data object when the same
		// view is set again; config returns true only for hideAgentConfigAlert.
		data("PUT", "view", ApiTestSupport.adminKey(), form, "view=instances", 200);
		assertEquals("success", data("PUT", "view", ApiTestSupport.adminKey(), form, "view=applications", 200).getJSONObject("data").getString("result"));
		assertTrue(data("PUT", "view", ApiTestSupport.adminKey(), form, "view=applications", 200).getJSONObject("data").isEmpty());
		assertTrue(data("PUT", "config", ApiTestSupport.adminKey(), form, "configName=hideAgentConfigAlert", 200).getBoolean("data"));
		assertFalse(data("PUT", "config", ApiTestSupport.adminKey(), form, "configName=other", 200).getBoolean("data"));
		// Each user-pref POST replaces the stored preference, read back through home/cache;
		// agentConfigAlert is expected false after hideAgentConfigAlert was saved above, and a
		// USERS key may not save preferences.
		data("POST", "user-pref", ApiTestSupport.adminKey(), "application/json", "{\"sortBy\":\"size\"}", 200);
		assertEquals("size", get("home/cache").getJSONObject("user_pref").getString("sortBy"));
		data("POST", "user-pref", ApiTestSupport.adminKey(), "application/json", "{\"groupTypeView\":\"applications\",\"sortBy\":\"name\"}", 200);
		JSONObject home = get("home/cache");
		assertEquals("name", home.getJSONObject("user_pref").getString("sortBy"));
		assertFalse(home.getBoolean("agentConfigAlert"));
		assertEquals(403, ApiTestSupport.call("POST", "/apminsight/user-pref", userKey, "application/json", "{}").statusCode());
	}

	@Test
	void listOnAServerThatIsNotAnAdminServer() throws Exception {
		// Listing applications on this test server returns an empty data array.
		assertTrue(get("list/app/1").getJSONArray("data").isEmpty());
	}

	@Test
	void tableColumnsAndServiceMapLimit() throws Exception {
		// Column choices are saved as multipart fields; a column that was not sent, such as
		// throughput, reads back as "true" and the sent apdex as "false".
		multipart("PUT", "txn/table/columns", 200, "apdex", "false", "errors", "true");
		JSONObject columns = get("tr/table/columns").getJSONObject("selectedMetrics");
		assertEquals("false", columns.getString("apdex"));
		assertEquals("true", columns.getString("throughput"));
		// Limits 25 and 20 are both accepted and the last write wins. 4, 26 and a non-number each
		// fail with status 500 and MAP_LIMIT_SAVE_FAILED.
		multipart("PUT", "service-map/config/limit", 200, "limit", "25");
		multipart("PUT", "service-map/config/limit", 200, "limit", "20");
		assertEquals("20", get("service-map/config/limit").getString("mapLimit"));
		for (String limit : new String[] {"4", "26", "x"}) {
			assertEquals("MAP_LIMIT_SAVE_FAILED", multipart("PUT", "service-map/config/limit", 500, "limit", limit).getString("code"));
		}
	}

	@Test
	void pollTime() throws Exception {
		// Returns the cached time string for 95101 and an empty string for an id with no cache
		// entry.
		assertEquals("17 Dec 2026 10:00:00", data("GET", "95101/poll-time", operatorKey, null, null, 200).getString("data"));
		assertEquals("", data("GET", "95199/poll-time", operatorKey, null, null, 200).getString("data"));
	}

	@Test
	void snapshotIsMailedAuditedAndCleared() throws Exception {
		// Binds a free port on the loopback address with a backlog of one. The thread answers a
		// single connection as a minimal SMTP server and records every line the client sends until
		// QUIT.
		ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		StringBuilder mail = new StringBuilder();
		Thread server = new Thread(() -> {
			try (Socket socket = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream())); PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				out.print("220 test\r\n");
				out.flush();
				// True while inside the message body after DATA: body lines get no reply, and the
				// lone "." that ends the body gets 250 and leaves body mode.
				boolean data = false;
				for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");) {
					mail.append(line).append('\n');
					if (!data || line.equals(".")) {
						// Outside the body, DATA is answered with 354 and every other command with
						// 250; e.g. MAIL FROM gets 250, DATA gets 354 and sets data, and the
						// closing "." gets 250 and clears it.
						out.print((!data && line.startsWith("DATA") ? "354 go" : "250 ok") + "\r\n");
						out.flush();
						data = !data && line.startsWith("DATA");
					}
				}
				out.print("221 bye\r\n");
				out.flush();
			} catch (Exception e) {
			}
		});
		server.start();
		// Points the server's mail settings at the local listener before the snapshot request is
		// sent.
		EnterpriseUtil.getAMServerProperties().setProperty("am.mail.smtp.host", "127.0.0.1");
		EnterpriseUtil.getAMServerProperties().setProperty("am.mail.smtp.port", String.valueOf(smtp.getLocalPort()));
		// Clears earlier audit rows for 95101 so that get(0) below reads the row written by this
		// run.
		exec("DELETE FROM AM_AUDITLOG WHERE RESOURCEID = 95101");
		multipart("POST", "snapshot", 200, "toAddress", "ops@example.com", "emailSubject", "Slow cart", "emailDescription", "See the screenshot", "resourceId", "95101", "ssCount", "1", "uploadedFileCount", "0", "file", "cart.png");
		// Waits up to five seconds for the exchange to end, then closes the socket so the second
		// request finds nothing listening.
		server.join(5000);
		smtp.close();
		assertTrue(mail.toString().contains("RCPT TO:<ops@example.com>"), mail.toString());
		assertTrue(mail.toString().contains("Subject: Slow cart"));
		assertTrue(mail.toString().contains("filename=cart.png"));
		// The audit text counts one screenshot and zero files, matching ssCount and
		// uploadedFileCount, and the screenshot folder is empty afterwards.
		assertEquals("1 screenshot(s) and 0 file(s) were mailed.", APMInsightDBUtil.getRows("SELECT DESCRIPTION FROM AM_AUDITLOG WHERE RESOURCEID = 95101 AND OPERATION = 283").get(0)[0]);
		assertEquals(0, new File(AMSecurityUtil.AMFolders.APMINSIGHT_SCREENSHOT.getCanonicalPath()).list().length);
		// No mail server on that port now
		assertEquals("MAIL_SERVICE_FAILED", multipart("POST", "snapshot", 500, "toAddress", "ops@example.com", "resourceId", "95101", "file", "cart.png").getString("code"));
	}

	@Test
	void transactionEventsByPeriod() throws Exception {
		// Counts are keyed by the value in the sixth column of the seeded rows: with timePeriod=1,
		// the last-minute rows give two of value 1 and one of value 5, and the three-day-old row
		// is left out.
		JSONObject counts = get("95100/txn/events/summary?timePeriod=1");
		assertEquals(2, counts.getInt("1"));
		assertEquals(1, counts.getInt("5"));
		// isKeyTxn=true narrows the count for "1" to a single event.
		assertEquals(1, get("95100/txn/events/summary?timePeriod=1&isKeyTxn=true").getInt("1"));
		// A window from four days to one day before NOW holds only the old row, so "1" counts one
		// and "5" is absent.
		JSONObject custom = get("95100/txn/events/summary?startTime=" + (NOW - 4 * 86400000L) + "&endTime=" + (NOW - 86400000L));
		assertEquals(1, custom.getInt("1"));
		assertFalse(custom.has("5"));
		// Details add the application name and group the events: the first entry has status 5 and
		// the second carries two events.
		JSONObject details = get("95100/txn/events/summary?timePeriod=2&isDetails=true");
		assertEquals("Shop", details.getString("appName"));
		JSONArray events = details.getJSONArray("txnEvents");
		assertEquals(5, events.getJSONObject(0).getInt("status"));
		assertEquals(2, events.getJSONObject(1).getJSONArray("events").length());
		assertEquals(403, ApiTestSupport.call("GET", "/apminsight/95100/txn/events/summary", userKey, null, null).statusCode());
	}

	@Test
	void inventoryOfAssignedResources() throws Exception {
		// The operator inventory lists the two instances of the assigned application, with group
		// names keyed by instance id; the admin sees at least those two rows.
		JSONObject inventory = data("GET", "inventory", operatorKey, null, null, 200).getJSONObject("data");
		JSONArray rows = inventory.getJSONArray("inventoryPrimaryData");
		assertEquals(2, rows.length());
		assertEquals("Shop", rows.getJSONObject(0).getString("application_name"));
		assertEquals("Shop group", inventory.getJSONObject("monitorGroupDetails").getJSONArray("95101").getJSONObject(0).getString("name"));
		assertTrue(get("inventory").getJSONArray("inventoryPrimaryData").length() >= 2);
	}

	@Test
	void setupDetailsAndInstallScript() throws Exception {
		// Writes a stub python agent archive under webnms.rootdir so setupdetails finds it. No
		// RUBY archive is written, so RUBY reports an empty file status and its script request
		// fails with FILE_NOTFOUND_EXCEPTION.
		File agent = new File(System.getProperty("webnms.rootdir"), "resources/apminsight/agents/python/apminsight-python.tar.gz");
		agent.getParentFile().mkdirs();
		Files.writeString(agent.toPath(), "agent");
		JSONObject setup = get("PYTHON/setupdetails");
		assertEquals("apminsight-python.tar.gz", setup.getString("agentFileStatus"));
		assertEquals("", get("RUBY/setupdetails").getString("agentFileStatus"));
		String form = "{\"agentType\":\"PYTHON\",\"operatingSystem\":\"linux\",\"applicationName\":\"shop\",\"applicationPort\":\"8000\",\"configuration\":{\"apmHost\":\"localhost\"}}";
		String command = data("POST", "add-monitor/script", ApiTestSupport.adminKey(), "application/json", form, 200).getJSONObject("data").getString("command");
		// Replaces the whole command with the quoted name after insight-script-files/; a command
		// without that segment comes back unchanged.
		String script = command.replaceAll(".*insight-script-files/\"([^\"]+)\".*", "$1");
		assertTrue(command.startsWith("curl -O " + setup.getString("host")) && command.endsWith(Constants.getInsightKey()), command);
		String text = Files.readString(new File(System.getProperty("webnms.rootdir"), "resources/insight-script-files/" + script).toPath());
		assertTrue(text.contains("applicationame=shop&applicationport=8000&requestType=start") && text.contains("/resources/apminsight/agents/python/apminsight-python.tar.gz"), text);
		// Neither the Linux command nor its script may contain the curl -k option, and the Windows
		// reply must pass the licence key and set no certificate validation callback.
		assertFalse((command + text).contains(" -k "), command);
		String windows = ApiTestSupport.call("POST", "/apminsight/add-monitor/script", ApiTestSupport.adminKey(), "application/json", form.replace("linux", "windows")).body();
		assertTrue(windows.contains("-licensekey") && !windows.contains("ServerCertificateValidationCallback"), windows);
		assertEquals("FILE_NOTFOUND_EXCEPTION", data("POST", "add-monitor/script", ApiTestSupport.adminKey(), "application/json", form.replace("PYTHON", "RUBY"), 500).getString("code"));
		// The .invalid top-level domain is reserved and never resolves, so this apmHost fails with
		// UNKNOWN_HOST_EXCEPTION.
		assertEquals("UNKNOWN_HOST_EXCEPTION", data("POST", "add-monitor/script", ApiTestSupport.adminKey(), "application/json", form.replace("localhost", "no-such-host.invalid"), 500).getString("code"));
	}

	@Test
	void addMonitorStatusReportsStartOnce() throws Exception {
		// Seeds the shared static caches directly with a started script for web:3000 and the
		// instance id it added. The first status call reports both, and the second lacks
		// scriptExectionStarted, so the start is reported once.
		APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START.put("NODEJS", new ArrayList<>(List.of("web:3000")));
		APMInsightAPMConstants.ADDMONITOR_MONITOR_ADD_CACHE_MAP.put("NODEJS", new HashMap<>(java.util.Map.of("web:3000", "95400")));
		String form = "application/x-www-form-urlencoded";
		JSONObject status = data("POST", "add-monitor/status", ApiTestSupport.adminKey(), form, "agentType=NODEJS&instanceName=web:3000", 200).getJSONObject("data");
		assertEquals("true", status.getString("scriptExectionStarted"));
		assertEquals("95400", status.getString("instanceId"));
		assertFalse(data("POST", "add-monitor/status", ApiTestSupport.adminKey(), form, "agentType=NODEJS&instanceName=web:3000", 200).getJSONObject("data").has("scriptExectionStarted"));
	}

	@Test
	void statusServletChecksKeyThenLicence() throws Exception {
		// Calls the servlet directly on the web server port, outside the /apminsight API. Each
		// pair is a form body and its expected error: a wrong or missing key fails before the
		// licence check, and an unknown agent type gets its own message.
		String url = "http://localhost:" + EnterpriseUtil.getAMServerProperties().getProperty("am.webserver.port") + "/servlet/APMInsightMoAddStatusServlet";
		for (String[] call : new String[][] {{"license.key=wrong&agentType=JAVA", "The license key is not valid."}, {"agentType=JAVA", "The license key is not valid."},
				{"license.key=" + Constants.getInsightKey() + "&agentType=JAVA&applicationame=shop&applicationport=8080", "The APM Insight add-on for this agent type is not licensed."},
				{"license.key=" + Constants.getInsightKey() + "&agentType=COBOL", "Unknown agent type."}}) {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(call[0])).build();
			assertEquals(call[1], new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getString("error"));
		}
		// None of these failed calls leaves an end entry for JAVA in the static script cache.
		assertFalse(APMInsightAPMConstants.ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END.containsKey("JAVA"));
	}
}
