package com.calvodex.apminsight.server.dao;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An APM Insight application and the hosts its instances run on.
 */
public class ApplicationInfo {
	private final Long applicationId;
	private final String applicationName;
	private final JSONObject hosts = new JSONObject();
	private final JSONArray instanceIds = new JSONArray();

	public ApplicationInfo(Long applicationId, String applicationName) {
		this.applicationId = applicationId;
		this.applicationName = applicationName;
	}

	public void addInstance(Long instanceId, String hostName) {
		instanceIds.add(instanceId);
		if (hostName != null) {
			hosts.put(hostName, String.valueOf(instanceId));
		}
	}

	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Id, name and hosts (host name to instance id); with the instance ids when withInstances.
	 */
	public JSONObject getDataAsJSON(boolean withInstances) {
		JSONObject data = new JSONObject();
		data.put("application_id", applicationId);
		data.put("application_name", applicationName);
		data.put("hosts", hosts);
		if (withInstances) {
			data.put("instance_ids", instanceIds);
		}
		return data;
	}
}
