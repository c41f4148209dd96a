/*
 * Drives the server-agent servlet end to end by posting to /serveragent/<kind> as an agent would,
 * then checks the JSON answers and the database rows they leave. One agent is registered before
 * all tests, and its key and session key are held in static fields. Every request built by query
 * carries these keys, the shared apikey and build number 100. Tests that need other hosts create
 * their own rows in the 97000001-97000020 range, and some remove or restore what they change in
 * finally blocks. Actions queued through ServerAgentUtil are expected in the next status or upload
 * answer for that agent.
 */
package com.adventnet.appmanager.serveragent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.serveragent.model.ActionDetailsPojo;
import com.adventnet.appmanager.serveragent.model.DiscoveryPojo.DiscoveryType;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An agent simulated by HTTP requests to the running program; test rows use ids 97000001-97000020. */
public class ServerAgentServletTest {
	/**
	 * Shared registration key from the server properties; register and query both send it as the
	 * apikey parameter.
	 */
	public static final String KEY = EnterpriseUtil.getAMServerProperties().getProperty("am.serveragent.key");
	/**
	 * Resource id returned as agentKey at registration; used as the agentkey parameter and as
	 * RESOURCEID, AGENTKEY or RESID in the SQL checks.
	 */
	static long agent;
	/**
	 * Session key returned at registration; query adds it so that requests pass the session check.
	 */
	static String session;

	@BeforeAll
	static void registerAgent() throws Exception {
		ApiTestSupport.start();
		// Six Node rows are added before registration, so the monitor count is already past the
		// five that the assert message in newHostBecomesAMonitorAndKeepsItsId names for the free
		// edition.
		for (long id = 97000001; id <= 97000006; id++) {
			sql("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) VALUES (?, 'sa-licence', 'Node') ON CONFLICT DO NOTHING", id);
		}
		JSONObject config = register("sa-test-agent", "10.97.0.1", "Linux", "100");
		agent = config.getLong("agentKey");
		session = config.getString("sessionKey");
		// Marks the agent as managed so that later status and upload calls are not answered as
		// they would be for a suspended monitor.
		DataCollectionControllerUtil.updateManageMonitors(null, String.valueOf(agent));
	}

	@Test
	void newHostBecomesAMonitorAndKeepsItsId() throws Exception {
		// nanoTime makes the host name unique, so registering it cannot match an existing monitor.
		String host = "sa-new-" + System.nanoTime();
		JSONObject first = register(host, host, "Linux", "100");
		long id = first.getLong("agentKey");
		try {
			assertTrue(first.getBoolean("suspended"), "over the free edition's 5 monitors a new one is unmanaged");
			assertEquals("Linux", value("SELECT mo.TYPE FROM AM_ManagedObject mo JOIN AM_HOSTINFO h ON h.RESOURCEID = mo.RESOURCEID WHERE h.ISAGENT = 1 AND mo.RESOURCENAME = ?", host));
			// Registering the same host again with version 101 must reuse its row: the same
			// agentKey and sessionKey, with the stored version updated.
			JSONObject again = register(host, host, "Linux", "101");
			assertEquals(id, again.getLong("agentKey"));
			assertEquals(first.getString("sessionKey"), again.getString("sessionKey"));
			assertEquals("101", value("SELECT VERSION FROM AM_SERVER_AGENT_INFO WHERE AGENTKEY = ?", id));
		} finally {
			// Each entry is a table with its id column, completed by ' = ?' below, so every row
			// made for the new host is removed even when an assertion fails.
			for (String table : new String[] { "AM_ManagedObject WHERE RESOURCEID", "AM_HOSTINFO WHERE RESOURCEID", "AM_SERVER_AGENT_INFO WHERE AGENTKEY", "AM_UnManagedNodes WHERE RESID" }) {
				sql("DELETE FROM " + table + " = ?", id);
			}
		}
	}

	@Test
	void agentlessHostIsConvertedAndWrongKeyRefused() throws Exception {
		// A Node monitor with an agentless host row (ISAGENT 0) under the same name and IP that
		// the registration below sends; the agent must take over resource id 97000010 rather than
		// add a monitor.
		sql("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (97000010, 'sa-agentless', 'sa-agentless', 'Node') ON CONFLICT (RESOURCEID) DO UPDATE SET TYPE = 'Node'");
		sql("INSERT INTO AM_HOSTINFO (RESOURCEID, ISAGENT, IPADDRESS) VALUES (97000010, 0, '10.97.0.10') ON CONFLICT (RESOURCEID) DO UPDATE SET ISAGENT = 0");
		// register turns the spaces in the OS string into '+', and the stored TYPE is expected in
		// the shortened form 'Windows 2019'.
		JSONObject config = register("sa-agentless", "10.97.0.10", "Microsoft Windows Server 2019", "100");
		assertEquals(97000010L, config.getLong("agentKey"));
		assertFalse(config.getBoolean("suspended"));
		assertEquals("Windows 2019", value("SELECT TYPE FROM AM_ManagedObject WHERE RESOURCEID = 97000010"));
		assertTrue(ServerAgentUtil.isAgent("97000010"));

		// A wrong apikey gets 403 with INVALID_USER, and no monitor is added for the host and IP
		// it named.
		HttpResponse<String> refused = call("register", "", "apikey=wrong&hostname=sa-x&ip=10.97.0.99&os=Linux&version=1");
		assertEquals(403, refused.statusCode());
		assertEquals("INVALID_USER", new JSONObject(refused.body()).getString("errorCode"));
		assertNull(ServerAgentUtil.isMonitorAdded("sa-x", "10.97.0.99"));
	}

	@Test
	void inventoryIsStored() throws Exception {
		// The JSON body is stored as the inventory text, and its path field is copied into
		// INSTALLATION_PATH.
		send("inventory", "", "{\"hostName\":\"sa-test-agent\",\"osName\":\"Debian\",\"cpuCores\":8,\"path\":\"/opt/sa\",\"collectionTime\":1700000000000}");
		assertTrue(value("SELECT INVENTORY FROM AM_HOST_INVENTORY WHERE RESOURCEID = ?", agent).contains("\"osName\":\"Debian\""));
		assertEquals("/opt/sa", value("SELECT INSTALLATION_PATH FROM AM_SERVER_AGENT_INFO WHERE AGENTKEY = ?", agent));
	}

	@Test
	void uploadedFilesBecomeCpuMemoryAndDiskRows() throws Exception {
		long time = System.currentTimeMillis();
		// Queues START_MONITORING before the upload, so that the upload answer is expected to
		// carry it under actions.
		new ServerAgentUtil().triggerAgentActions(ActionDetailsPojo.builder().setAction(ServerAgentWMSActions.START_MONITORING).setResourceId(agent).build());
		// Two files: one from an hour earlier (time - 3600000 ms) and one at time. The checks look
		// only at rows for time, and LASTDC must equal the newer dcTime.
		JSONObject answer = send("upload", "", "[{\"fileName\":\"old.json\",\"dcTime\":" + (time - 3600000) + ",\"dcJson\":{\"CPUUTIL\":1}},"
				+ "{\"fileName\":\"new.json\",\"dcTime\":" + time + ",\"dcJson\":{\"CPUUTIL\":12,\"PHYMEMUTIL\":40,\"DISKUTIL\":55}}]");
		assertEquals("START_MONITORING", answer.getJSONArray("actions").getJSONObject(0).getString("requestType"));
		assertEquals("12/40", value("SELECT CPUUTIL || '/' || PHYMEMUTIL FROM HostCpuMemDataCollected WHERE RESOURCEID = ? AND COLLECTIONTIME = ?", agent, time));
		assertEquals("55", value("SELECT DISKUTIL FROM HostDiskUtilDataCollected WHERE RESOURCEID = ? AND COLLECTIONTIME = ?", agent, time));
		assertEquals(String.valueOf(time), value("SELECT LASTDC FROM AM_ManagedObjectData WHERE RESID = ?", agent));
		assertEquals("SUCCESS", value("SELECT STATUS FROM AM_SERVER_AGENT_FC_REQUESTS WHERE RESOURCEID = ? AND COLLECTIONTIME = ?", agent, time));
		// The upload is far smaller than 1 KB, yet its recorded DATASIZE must still be above zero.
		assertTrue(Float.parseFloat(value("SELECT DATASIZE FROM AM_SERVER_AGENT_FC_REQUESTS WHERE RESOURCEID = ? AND COLLECTIONTIME = ?", agent, time)) > 0, "files under 1 KB count");
		// An empty upload gets no actions key, because the queued action was already handed out
		// above.
		assertFalse(send("upload", "", "[]").has("actions"), "a sent action is not sent again");
	}

	@Test
	void heartbeatAndDownStatusesAreStored() throws Exception {
		send("status", "&type=heartbeat", null);
		assertEquals("1", value("SELECT STATUS FROM AM_SERVER_AGENT_INFO WHERE AGENTKEY = ?", agent));
		long down = System.currentTimeMillis();
		// serverdown sets STATUS 3, AVAILABILITY 0 and HEALTH 1 and stores a server-down message;
		// the answer also gives the primary host as an https URL.
		JSONObject answer = send("status", "&type=serverdown&time=" + down, null);
		assertTrue(answer.getString("primaryHost").startsWith("https://"));
		assertEquals("3 0 1", value("SELECT i.STATUS || ' ' || d.AVAILABILITY || ' ' || d.HEALTH FROM AM_SERVER_AGENT_INFO i JOIN AM_ManagedObjectData d ON d.RESID = i.AGENTKEY WHERE i.AGENTKEY = ?", agent));
		assertEquals("The server is down.", value("SELECT MESSAGE FROM AM_RESOURCE_ERRORS WHERE RESOURCEID = ?", agent));
		// agentdown with the same time sets STATUS 2 and AVAILABILITY 1 and replaces the message
		// with one naming the host; an Alert of category 9702 with severity 1 is expected for the
		// agent.
		send("status", "&type=agentdown&time=" + down, null);
		assertEquals("2 1", value("SELECT i.STATUS || ' ' || d.AVAILABILITY FROM AM_SERVER_AGENT_INFO i JOIN AM_ManagedObjectData d ON d.RESID = i.AGENTKEY WHERE i.AGENTKEY = ?", agent));
		assertEquals("The agent service on sa-test-agent is down.", value("SELECT MESSAGE FROM AM_RESOURCE_ERRORS WHERE RESOURCEID = ?", agent));
		assertEquals("1", value("SELECT SEVERITY FROM Alert WHERE SOURCE = ? AND CATEGORY = '9702'", agent));
	}

	@Test
	void discoveredProcessesAndServicesAreStored() throws Exception {
		// Process entries with and without PROCESS_ID plus one service; cron has no PROCESS_ID and
		// must still be stored.
		send("discovery", "", "{\"Process Details\":[{\"Name\":\"cron\",\"PathName\":\"/usr/sbin/cron\",\"Arguments\":\"-f\"},"
				+ "{\"Name\":\"java\",\"PathName\":\"/usr/bin/java\",\"Arguments\":\"-jar a.jar\",\"PROCESS_ID\":42}],"
				+ "\"Service Details\":[{\"Name\":\"sshd\",\"PathName\":\"/usr/sbin/sshd\",\"DisplayName\":\"OpenSSH\",\"StartMode\":\"auto\"}]}");
		assertEquals(List.of("cron", "java"), ServerAgentChildDiscovery.getDiscoveryDetailsBasedOnType(DiscoveryType.PROCESS, agent).stream().map(p -> p.getName()).toList(), "an entry without PROCESS_ID is kept");
		assertTrue(ServerAgentChildDiscovery.getDiscoveryCreationTime(DiscoveryType.SERVICES, agent) > 0);
		// getProcessList puts a status row first and then one row per process in stored order, so
		// index 2 is java, with two "0" columns before its arguments and path.
		Vector<?> processes = ServerAgentChildDiscovery.getProcessList(DiscoveryType.PROCESS, agent, "Linux");
		assertEquals(List.of("Data Collection Successful"), processes.get(0));
		assertEquals(List.of("java", "0", "0", "-jar a.jar", "/usr/bin/java"), processes.get(2));
		// Index 1 of the services list holds sshd with its display name and '-' as the third
		// column.
		assertEquals(List.of("sshd", "OpenSSH", "-"), ServerAgentChildDiscovery.getServicesList(agent).get(1));
	}

	@Test
	void configurationCarriesProcessMonitorsAndServices() throws Exception {
		// Process and service rows whose PARENTID is the agent; the upsert points rows left over
		// from an earlier run at the current agent.
		sql("INSERT INTO AM_HOST_PROCESS_INFO (RESOURCEID, PARENTID, PROCESSNAME, COMMAND, PATHNAME) VALUES (97000015, ?, 'java', '-jar a.jar', '/usr/bin/java') ON CONFLICT (RESOURCEID) DO UPDATE SET PARENTID = EXCLUDED.PARENTID", agent);
		sql("INSERT INTO AM_HOST_SERVICE_INFO (RESOURCEID, PARENTID, SERVICENAME, DISPLAYNAME) VALUES (97000016, ?, 'sshd', 'OpenSSH') ON CONFLICT (RESOURCEID) DO UPDATE SET PARENTID = EXCLUDED.PARENTID", agent);
		JSONObject config = send("configuration", "", null);
		// agentPushInterval is sent as a string, while pollInterval is sent as an int.
		assertEquals("300", config.getString("agentPushInterval"));
		assertEquals(5, config.getInt("pollInterval"));
		// similar compares the objects without regard to key order; in the process entry st is the
		// string "1", while in the service entry it is the number 0.
		assertTrue(new JSONObject("{\"id\":\"97000015\",\"pn\":\"java\",\"args\":\"-jar a.jar\",\"st\":\"1\",\"pth\":\"/usr/bin/java\"}").similar(config.getJSONArray("processInfo").getJSONObject(0)), config.toString());
		assertTrue(new JSONObject("{\"id\":\"97000016\",\"sn\":\"sshd\",\"dn\":\"OpenSSH\",\"st\":0}").similar(config.getJSONArray("serviceInfo").getJSONObject(0)), config.toString());
	}

	@Test
	void statusActionStartsOrSuspendsMonitoring() throws Exception {
		assertEquals("START_MONITORING", send("statusaction", "", null).getString("action"));
		// The agent is unmanaged only inside the try; finally manages it again, so that later
		// tests find it managed.
		DataCollectionControllerUtil.updateUnManageMonitors(null, String.valueOf(agent));
		try {
			assertFalse(send("statusaction", "", null).has("action"));
			assertEquals("4", value("SELECT STATUS FROM AM_SERVER_AGENT_INFO WHERE AGENTKEY = ?", agent));
			// 300000 ms between ERRORTIME and NEXTPOLL is the 300 second interval times 1000, the
			// case named in the assert message.
			assertEquals("300000", value("SELECT NEXTPOLL - ERRORTIME FROM AM_RESOURCE_ERRORS WHERE RESOURCEID = ?", agent), "the poll interval is in seconds");
			// While unmanaged, a plain status call is answered with SUSPENDED_MONITOR.
			assertEquals("SUSPENDED_MONITOR", new JSONObject(call("status", query(session), null).body()).getString("errorCode"));
		} finally {
			DataCollectionControllerUtil.updateManageMonitors(null, String.valueOf(agent));
		}
	}

	@Test
	void agentConfigurationAndAcknowledgement() throws Exception {
		JSONObject config = send("agentconfig", "", null);
		assertEquals("https://" + EnterpriseUtil.getAMServerProperties().getProperty("am.host.name") + ":" + EnterpriseUtil.getAMServerProperties().getProperty("am.ssl.port"), config.getString("primaryHost"));
		assertTrue(config.getBoolean("failoverDomainUpdateAllowed"));
		// Acknowledgements are posted as a JSON array of requestId and status pairs, and the
		// answer reports SUCCESS.
		assertEquals("SUCCESS", send("ack", "", "[{\"requestId\":7,\"status\":\"done\"}]").getString("status"));
	}

	@Test
	void pendingUpgradeIsAnsweredWithFilesAndChecksums() throws Exception {
		// Keeps the current Linux agent version setting, so that finally can restore it, or delete
		// it if it was absent.
		String version = value("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME = 'AMSeverAgentLinuxVersion'");
		// Upgrade files are read from a folder named after the version, under the root directory.
		File dir = new File(System.getProperty("webnms.rootdir"), "resources/server_agent/upgrade/linux/150");
		try {
			sql("INSERT INTO AM_GLOBALCONFIG (NAME, VALUE) VALUES ('AMSeverAgentLinuxVersion', '150') ON CONFLICT (NAME) DO UPDATE SET VALUE = '150'");
			dir.mkdirs();
			Files.writeString(new File(dir, "agent.bin").toPath(), "abc");
			new File(dir, "lib").mkdirs();
			Files.writeString(new File(dir, "lib/agent.so").toPath(), "abc");
			new ServerAgentUtil().triggerAgentActions(ActionDetailsPojo.builder().setAction(ServerAgentWMSActions.AGENT_UPGRADE).setResourceId(agent).build());
			// An agent that already reports build 150 in bno gets no upgrade, and the queued
			// action is kept, since the next call still receives it.
			assertFalse(call("status", query(session).replace("bno=100", "bno=150"), null).body().contains("upgrade"), "no upgrade for an agent as new");
			JSONObject upgrade = send("status", "", null).getJSONObject("upgrade");
			assertEquals("/resources/server_agent/upgrade/linux/150", upgrade.getString("url"));
			// A file directly in the version folder is keyed by its name, while the file in lib is
			// keyed by a full path built from the root directory.
			assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", upgrade.getJSONObject("checksums").getString("agent.bin"));
			assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", upgrade.getJSONObject("checksums").getString(System.getProperty("webnms.rootdir") + "//resources/server_agent/upgrade/linux/150/lib/agent.so"), "a file one folder down, by its path");
			assertFalse(send("status", "", null).has("upgrade"), "an upgrade is sent once");
		} finally {
			FileUtils.deleteDirectory(new File(System.getProperty("webnms.rootdir"), "resources/server_agent/upgrade/linux/150"));
			sql(version == null ? "DELETE FROM AM_GLOBALCONFIG WHERE NAME = 'AMSeverAgentLinuxVersion'" : "UPDATE AM_GLOBALCONFIG SET VALUE = ? WHERE NAME = 'AMSeverAgentLinuxVersion'", version == null ? new Object[0] : new Object[] { version });
		}
	}

	@Test
	void sessionKeyAndMonitorAreChecked() throws Exception {
		// A wrong session key for a known agent gives INVALID_MONITOR, while a missing sessionkey
		// parameter gives INVALID_SESSIONKEY.
		assertEquals("INVALID_MONITOR", new JSONObject(call("status", query("wrong"), null).body()).getString("errorCode"));
		assertEquals("INVALID_SESSIONKEY", new JSONObject(call("status", query(session).replace("&sessionkey=" + session, ""), null).body()).getString("errorCode"));
		// A kind the servlet does not know gets 404.
		assertEquals(404, call("unknown", query(session), null).statusCode());

		// 97000011 has an agent-info row and a session key, but its host row has ISAGENT 0, so its
		// status calls are refused as INVALID_MONITOR.
		sql("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) VALUES (97000011, 'sa-stopped', 'Linux') ON CONFLICT DO NOTHING");
		sql("INSERT INTO AM_HOSTINFO (RESOURCEID, ISAGENT) VALUES (97000011, 0) ON CONFLICT (RESOURCEID) DO UPDATE SET ISAGENT = 0");
		sql("INSERT INTO AM_SERVER_AGENT_INFO (AGENTKEY, HOSTNAME, SESSIONKEY) VALUES (97000011, 'sa-stopped', 'sa-session-97000011') ON CONFLICT DO NOTHING");
		String stopped = query("sa-session-97000011").replace("agentkey=" + agent, "agentkey=97000011");
		assertEquals("INVALID_MONITOR", new JSONObject(call("status", stopped, null).body()).getString("errorCode"), "an agentless host is refused");
		ActionDetailsPojo delete = ActionDetailsPojo.builder().setAction(ServerAgentWMSActions.DELETE_MONITORING).setResourceId(97000011L).build();
		// With a DELETE_MONITORING action queued, one status call receives that action and the
		// following call gets 403.
		new ServerAgentUtil().triggerAgentActions(delete);
		JSONObject answer = new JSONObject(call("status", stopped, null).body());
		assertEquals("DELETE_MONITORING", answer.getJSONArray("actions").getJSONObject(0).getString("requestType"), "until it has its delete action");
		assertEquals(403, call("status", stopped, null).statusCode());

		// A delete action for the registered agent is dropped at its next status call rather than
		// sent, and its info row stays.
		new ServerAgentUtil().triggerAgentActions(ActionDetailsPojo.builder().setAction(ServerAgentWMSActions.DELETE_MONITORING).setResourceId(agent).build());
		send("status", "", null);
		assertFalse(ServerAgentUtil.checkSpecificActionStatus("DELETE_MONITORING", agent), "a stale delete action of an agent is dropped");
		assertNotEquals(null, ServerAgentUtil.getAgentInfo(agent));
	}

	/**
	 * Posts the form-encoded registration fields; spaces in the OS name become '+' and the other
	 * values are sent as given.
	 */
	static JSONObject register(String host, String ip, String os, String version) throws Exception {
		return new JSONObject(call("register", "", "apikey=" + KEY + "&hostname=" + host + "&ip=" + ip + "&os=" + os.replace(" ", "+") + "&version=" + version).body());
	}

	/**
	 * Query every agent request carries, with build number 100; tests use replace on it to change
	 * one field.
	 */
	static String query(String sessionKey) {
		return "apikey=" + KEY + "&agentkey=" + agent + "&sessionkey=" + sessionKey + "&bno=100";
	}

	/**
	 * params is appended to query, so each one begins with '&'. The calling test fails unless the
	 * answer is 200, with the body shown as the message.
	 */
	static JSONObject send(String kind, String params, String json) throws Exception {
		HttpResponse<String> response = call(kind, query(session) + params, json);
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	/**
	 * Every kind is sent as a POST; only register is form-encoded and the rest are JSON, and a
	 * null body sends none.
	 */
	public static HttpResponse<String> call(String kind, String query, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + EnterpriseUtil.getAMServerProperties().getProperty("am.webserver.port") + "/serveragent/" + kind + "?" + query));
		request.header("Content-Type", kind.equals("register") ? "application/x-www-form-urlencoded" : "application/json");
		request.POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static void sql(String sql, Object... params) throws Exception {
		AMConnectionPool.executeUpdate(sql, params);
	}

	/**
	 * Binds params in order and returns the first column of the first row as a string, or null
	 * when no row matches.
	 */
	static String value(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
