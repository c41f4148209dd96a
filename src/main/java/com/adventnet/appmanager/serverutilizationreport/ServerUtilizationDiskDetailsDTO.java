/*
 * Carries one resource's disk figures for the utilization report: a fixed name and id, and
 * attribute values added one by one through insertAttributeData.
 */
package com.adventnet.appmanager.serverutilizationreport;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServerUtilizationDiskDetailsDTO {
	private final String displayName;
	private final long resourceid;
	/**
	 * Keeps insertion order, and a repeated id replaces its value in place; getAttributeData hands
	 * out this live map.
	 */
	private final Map<String, Double> attributeData = new LinkedHashMap<>();

	public ServerUtilizationDiskDetailsDTO(String displayName, long resourceId) {
		this.displayName = displayName;
		this.resourceid = resourceId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getResourceid() {
		return resourceid;
	}

	public Map<String, Double> getAttributeData() {
		return attributeData;
	}

	public void insertAttributeData(String attributeId, double value) {
		attributeData.put(attributeId, value);
	}

	@Override
	public String toString() {
		return displayName + "(" + resourceid + ")" + attributeData;
	}
}
