/*
 * Test helpers that start the server at most once per JVM and send HTTP requests to its /api/v3
 * endpoints on the configured web server port. call builds each request and adds the apikey and
 * Content-Type headers only when they are given. get and send wrap call with the admin key, and
 * send also marks the body as JSON. user inserts a user row with a role, so a test can then call
 * as that user.
 */
package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.EnterpriseUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.PreparedStatement;

/** Starts the program once for all tests and sends requests to it. */
public class ApiTestSupport {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Read and set only inside the synchronized start, so concurrent tests cannot start the server
	 * twice.
	 */
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (!started) {
			AMServer.start();
			started = true;
		}
	}

	public static String adminKey() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.admin.apikey");
	}

	/** Adds (or keeps) a user with the given role; its API key is "key-" + name. */
	public static String user(long id, String name, String role) throws Exception {
		start();
		// An existing row with this USERID is left as it is, and the key returned is still built
		// from the name given here.
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_USERS (USERID, USERNAME, ROLE, APIKEY) VALUES (?, ?, ?, ?) ON CONFLICT (USERID) DO NOTHING");
		ps.setLong(1, id);
		ps.setString(2, name);
		ps.setString(3, role);
		ps.setString(4, "key-" + name);
		ps.executeUpdate();
		AMConnectionPool.closePreparedStatement(ps);
		return "key-" + name;
	}

	public static HttpResponse<String> call(String method, String path, String apiKey, String contentType, String body) throws Exception {
		start();
		// path is appended after /api/v3 as it stands, so it may carry its own query string, as in
		// /customfields?apikey=....
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + EnterpriseUtil.getAMServerProperties().getProperty("am.webserver.port") + "/api/v3" + path));
		if (apiKey != null) {
			request.header("apikey", apiKey);
		}
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		// A null body sends no body at all, which the GET calls rely on.
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return call("GET", path, adminKey(), null, null);
	}

	public static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return call(method, path, adminKey(), "application/json", json);
	}
}
