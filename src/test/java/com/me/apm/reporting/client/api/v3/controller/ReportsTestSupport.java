/*
 * Shared helpers for the report tests: form requests, byte downloads, and direct SQL through the
 * connection pool. json turns a response into a JSONObject only when its status matches, and
 * monitorsAndAlarms resets and seeds the rows the tests expect.
 */
package com.me.apm.reporting.client.api.v3.controller;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.appmanager.util.EnterpriseUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

/** Form requests, file downloads and test rows (ids 97001-97099) for the report tests. */
class ReportsTestSupport {
	/**
	 * Captured once when the class loads, so every seeded timestamp and every expected value built
	 * from it use the same instant.
	 */
	static final long NOW = System.currentTimeMillis();

	static JSONObject json(HttpResponse<String> response, int status) {
		// A wrong status fails the test, with the status and body in the message.
		if (response.statusCode() != status) {
			throw new AssertionError(response.statusCode() + " " + response.body());
		}
		// An empty body parses as an empty object.
		return new JSONObject(response.body().isEmpty() ? "{}" : response.body());
	}

	static HttpResponse<String> form(String method, String path, String key, String body) throws Exception {
		return ApiTestSupport.call(method, path, key, "application/x-www-form-urlencoded", body);
	}

	/**
	 * Uses its own HttpClient so the body stays as bytes for PDF and Excel parsing; it starts the
	 * server, builds the URL from am.webserver.port, and sends the admin key.
	 */
	static HttpResponse<byte[]> download(String path) throws Exception {
		ApiTestSupport.start();
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + EnterpriseUtil.getAMServerProperties().getProperty("am.webserver.port") + "/api/v3" + path)).header("apikey", ApiTestSupport.adminKey()).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	static void sql(String sql, Object... params) throws Exception {
		ApiTestSupport.start();
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql);
		// JDBC parameters count from 1, so params[0] binds to the first ?.
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Returns the first column of the first result row, whether that is an id or a count.
	 */
	static long id(String sql, Object param) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql);
		ps.setObject(1, param);
		ResultSet rs = ps.executeQuery();
		rs.next();
		long id = rs.getLong(1);
		ps.close();
		return id;
	}

	/** Monitors 97001-97012; events and alarms of 97001 (critical) and 97002 (warning) on attribute 97700. */
	static void monitorsAndAlarms() throws Exception {
		// Clearing the id range first lets setup run again without duplicate events or alarms.
		sql("DELETE FROM Event WHERE ID BETWEEN 97001 AND 97099");
		sql("DELETE FROM Alert WHERE SOURCE BETWEEN 97001 AND 97099");
		for (int i = 1; i <= 12; i++) {
			// The upsert keeps monitors that already exist and resets their names.
			sql("INSERT INTO AM_ManagedObject (RESOURCEID, DISPLAYNAME, TYPE) VALUES (?, ?, 'RepTest') ON CONFLICT (RESOURCEID) DO UPDATE SET DISPLAYNAME = EXCLUDED.DISPLAYNAME", 97000L + i, "rep-mon-" + i);
		}
		for (int i = 1; i <= 2; i++) {
			// For i=1 the event has severity 1 and time NOW-3600000; for i=2 it has severity 4 and
			// time NOW-7200000.
			sql("INSERT INTO Event (ID, SOURCE, CATEGORY, SEVERITY, TEXT, TTIME) VALUES (?, ?, '97700', ?, ?, ?)", 97000L + i, 97000L + i, i == 1 ? 1 : 4, "event " + i, NOW - i * 3600000L);
			// Alarms are keyed by resource and attribute, such as 97001_97700, with modified times
			// NOW-60000 and NOW-120000.
			sql("INSERT INTO Alert (ENTITY, SOURCE, CATEGORY, SEVERITY, CREATETIME, MODTIME, MMESSAGE, WHO) VALUES (?, ?, '97700', ?, 0, ?, ?, 'NULL')", (97000 + i) + "_97700", 97000L + i, i == 1 ? 1 : 4, NOW - i * 60000L, "alarm " + i);
		}
	}
}
