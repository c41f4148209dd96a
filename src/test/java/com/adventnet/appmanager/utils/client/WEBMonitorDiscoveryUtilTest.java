/*
 * Tests discovery of the web monitors derived from one URL, against the running server and a local
 * DNS stub. discover passes resourceid, url and an optional display name to
 * WEBMonitorDiscoveryUtil. It then polls the status JSON file for that resource until no type is
 * in_progress, for up to about ten seconds. The stub answers 300 ms late, so the first read still
 * finds dns in_progress. Before each test the monitor table is copied aside and emptied, and it is
 * restored afterwards, so each test counts only the monitors it creates.
 */
package com.adventnet.appmanager.utils.client;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.appmanager.struts.actions.NewMonitorConf;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.FormatUtil;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.struts.mock.MockHttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;

class WEBMonitorDiscoveryUtilTest {
	/**
	 * Maps each status-file key to the TYPE expected in AM_ManagedObject; wpa is left out because
	 * the tests expect it to fail.
	 */
	private static final Map<String, String> MONTYPES = Map.of("ssl", "SSLCertificateMonitor", "dns", "DNSMonitor", "brm", "BrandReputation", "wcm", "WebsiteDefacementMonitor");

	/** A name server on 127.0.0.1 that answers, after 300 ms, NS ns1.example.test. for shop.example.test and NXDOMAIN otherwise. */
	@BeforeAll
	static void start() throws Exception {
		ApiTestSupport.start();
		// Port 0 picks a free loopback port; dns.server points the resolver at it, and
		// ResolverConfig.refresh makes that setting take effect.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		System.setProperty("dns.server", "127.0.0.1:" + socket.getLocalPort());
		ResolverConfig.refresh();
		Thread server = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(new byte[512], 512);
					socket.receive(packet);
					Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
					// The answer reuses the query's ID and question and sets QR, which marks the
					// message as a response to that query.
					Message answer = new Message(query.getHeader().getID());
					answer.getHeader().setFlag(Flags.QR);
					answer.addRecord(query.getQuestion(), Section.QUESTION);
					Name name = query.getQuestion().getName();
					if (name.toString().equals("shop.example.test.")) {
						answer.addRecord(new NSRecord(name, DClass.IN, 60, Name.fromString("ns1.example.test.")), Section.ANSWER);
					} else {
						answer.getHeader().setRcode(Rcode.NXDOMAIN);
					}
					// The delay lets discover's first read still find dns in_progress.
					Thread.sleep(300);
					byte[] wire = answer.toWire();
					socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread, so that the endless receive loop does not keep the JVM alive after the
		// tests.
		server.setDaemon(true);
		server.start();
	}

	/** Each test starts with no monitors; the monitors stored before it are put back after it. */
	@BeforeEach
	void setAsideMonitors() throws Exception {
		// Every monitor row is copied aside and then deleted, so monitor counts during a test
		// include only rows that the test itself adds.
		AMConnectionPool.executeUpdateStmt("CREATE TEMP TABLE saved_monitors AS SELECT * FROM AM_ManagedObject");
		AMConnectionPool.executeUpdateStmt("DELETE FROM AM_ManagedObject");
	}

	@AfterEach
	void restoreMonitors() throws Exception {
		AMConnectionPool.executeUpdateStmt("DELETE FROM AM_ManagedObject");
		// The rows are put back and the copy is dropped, so the next BeforeEach can create it
		// again.
		AMConnectionPool.executeUpdateStmt("INSERT INTO AM_ManagedObject SELECT * FROM saved_monitors");
		AMConnectionPool.executeUpdateStmt("DROP TABLE saved_monitors");
	}

	private static File statusFile(String resourceId) {
		return new File(System.getProperty("webnms.rootdir"), "discovery/URL/" + resourceId + "_discoverystatus.js");
	}

	private static JSONObject discover(String resourceId, String url, String displayName) throws Exception {
		Properties props = new Properties();
		props.setProperty("resourceid", resourceId);
		props.setProperty("url", url);
		if (displayName != null) {
			props.setProperty("displayname", displayName);
		}
		new WEBMonitorDiscoveryUtil().discoverMonitors(props);
		JSONObject status = read(resourceId);
		assertEquals("in_progress", status.getJSONObject("dns").getString("status"));
		// Up to 100 polls 100 ms apart; the last status read is returned even if some type is
		// still in_progress.
		for (int i = 0; i < 100 && status.toString().contains("in_progress"); i++) {
			Thread.sleep(100);
			status = read(resourceId);
		}
		return status;
	}

	/** The status file, read again while a writer has it cut short. */
	private static JSONObject read(String resourceId) throws Exception {
		while (true) {
			try {
				return new JSONObject(Files.readString(statusFile(resourceId).toPath()));
			} catch (JSONException e) {
				Thread.sleep(10);
			}
		}
	}

	private static void assertCreated(JSONObject status, List<String> types, String displayName) throws Exception {
		for (String type : types) {
			assertEquals("success", status.getJSONObject(type).getString("status"), type);
			long id = Long.parseLong(status.getJSONObject(type).getString("resourceid"));
			// Reads the type and display name for the created id, together with the number of
			// audit-log rows with OPERATION 182 for it; exactly one such row is expected per
			// monitor.
			ResultSet rs = AMConnectionPool.executeQueryStmt("SELECT TYPE, DISPLAYNAME, (SELECT COUNT(*) FROM AM_AUDITLOG WHERE OPERATION = 182 AND RESOURCEID = " + id + ") FROM AM_ManagedObject WHERE RESOURCEID = " + id);
			assertTrue(rs.next());
			assertEquals(List.of(MONTYPES.get(type), displayName, 1), List.of(rs.getString(1), rs.getString(2), rs.getInt(3)));
			rs.close();
		}
	}

	@Test
	void discoversTheMonitorsOfAnHttpsUrl() throws Exception {
		JSONObject status = discover("9190001", "https://shop.example.test:8443/cart", null);
		// Without a display name, the URL's host, shop.example.test, is expected as the display
		// name.
		assertCreated(status, List.of("ssl", "dns", "brm", "wcm"), "shop.example.test");
		assertEquals(List.of("failure", FormatUtil.getString("am.webclient.wpa.checkForAddons"), FormatUtil.getString("Webpage Analyzer")),
				List.of(status.getJSONObject("wpa").getString("status"), status.getJSONObject("wpa").getString("error"), status.getJSONObject("wpa").getString("montype")));
	}

	@Test
	void anHttpUrlGetsNoSslMonitorAndAnUnknownHostNoDnsMonitor() throws Exception {
		// For an http URL the SSL monitor fails with the https message, and the stub answers
		// NXDOMAIN for blog.example.test, so DNS fails.
		JSONObject status = discover("9190002", "http://blog.example.test/", "Blog");
		assertCreated(status, List.of("brm", "wcm"), "Blog");
		assertEquals(FormatUtil.getString("am.webclient.certificate.httpsURL.message"), status.getJSONObject("ssl").getString("error"));
		assertEquals(FormatUtil.getString("discovery.network.failed"), status.getJSONObject("dns").getString("error"));
		assertEquals("failure", status.getJSONObject("wpa").getString("status"));
	}

	@Test
	void nothingIsDiscoveredWithoutUrlOrOutsideTheStatusFolder() {
		Properties props = new Properties();
		props.setProperty("resourceid", "9190003");
		// Without a url, no status file is written.
		new WEBMonitorDiscoveryUtil().discoverMonitors(props);
		assertFalse(statusFile("9190003").exists());
		// A resourceid containing ../ must not lead to a status file outside discovery/URL.
		props.setProperty("resourceid", "../../9190003");
		props.setProperty("url", "https://shop.example.test/");
		new WEBMonitorDiscoveryUtil().discoverMonitors(props);
		assertFalse(new File(System.getProperty("webnms.rootdir"), "9190003_discoverystatus.js").exists());
	}

	@Test
	void aMissingParameterFailsTheMonitor() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("montype", "DNSMonitor");
		request.addParameter("displayname", "shop");
		request.addParameter("Lookup Address", "shop.example.test");
		// A DNSMonitor request without Target Address sets no resourceid, and its discoverystatus
		// is a list of the name, "Failed" and the missing-parameter message.
		new NewMonitorConf().createMonitor(null, null, request, null);
		assertNull(request.getAttribute("resourceid"));
		assertEquals(List.of("shop", "Failed", "The parameter Target Address is missing."), request.getAttribute("discoverystatus"));
	}

	@Test
	void discoveryStopsAtTheFreeEditionCount() throws Exception {
		// Four URL monitors (ids 9190010 to 9190013) in an emptied table leave room for one more
		// under the limit of 5.
		for (int id = 9190010; id < 9190014; id++) {
			AMConnectionPool.executeUpdateStmt("INSERT INTO AM_ManagedObject (RESOURCEID, DISPLAYNAME, TYPE) VALUES (" + id + ", 'web" + id + "', 'UrlMonitor')");
		}
		JSONObject status = discover("9190004", "https://shop.example.test:8443/cart", null);
		List<String> outcomes = new ArrayList<>();
		for (String type : MONTYPES.keySet()) {
			outcomes.add(status.getJSONObject(type).getString("status").equals("success") ? "success" : status.getJSONObject(type).getString("error"));
		}
		// Sorted because the iteration order of Map.of is unspecified, so which type takes the
		// last slot may change from run to run.
		Collections.sort(outcomes);
		String refused = FormatUtil.getString("am.webclient.newmonitor.license.exceeded", 5);
		// Exactly one of the four types is created and the other three get the limit message,
		// leaving 5 monitors in all.
		assertEquals(List.of(refused, refused, refused, "success"), outcomes);
		assertEquals(5, Constants.getNoofMonitors_withoutnatives());
	}
}
