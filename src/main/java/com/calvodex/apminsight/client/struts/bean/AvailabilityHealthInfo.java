package com.calvodex.apminsight.client.struts.bean;

import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;

/**
 * Health of an application or instance; managed unless monitoring of it is suspended.
 */
public class AvailabilityHealthInfo {
	private final boolean managedState;

	public AvailabilityHealthInfo(Long resourceId, ResourceType type) {
		managedState = !InsightUtilApi.isUnManaged(resourceId);
	}

	public boolean getManagedState() {
		return managedState;
	}
}
