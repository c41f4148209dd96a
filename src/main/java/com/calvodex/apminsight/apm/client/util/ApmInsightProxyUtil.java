package com.calvodex.apminsight.apm.client.util;

import com.adventnet.appmanager.util.EnterpriseUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApmInsightProxyUtil {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/**
	 * GETs the URI from the managed server (https://HOST:SSLPORT) with the admin user's API key
	 * (the servers share their users), or with a CAS proxy ticket of the user under "principal".
	 * The reply's data comes back as {"data": {"data": [...]}}.
	 */
	public static JSONObject connectToMAS(Map serverProps, String uri) throws Exception {
		String url = "https://" + serverProps.get("HOST") + ":" + serverProps.get("SSLPORT") + uri;
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (serverProps.get("principal") != null) {
			String ticket = ((AttributePrincipal) serverProps.get("principal")).getProxyTicketFor(url);
			request.uri(URI.create(url + (uri.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8)));
		} else {
			request.header("apikey", EnterpriseUtil.getAMServerProperties().getProperty("am.admin.apikey"));
		}
		JSONObject reply = new JSONObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
		Object data = reply.opt("data");
		reply.put("data", data instanceof JSONArray ? data : new JSONArray().put(data));
		return new JSONObject().put("data", reply);
	}
}
