package com.calvodex.apminsight.server.attributes;

import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.List;

public class AttributeAndThresholdAPI {

	/**
	 * An instance is up when its agent reports it so (AVAILABILITY 1), down at 0; an application is
	 * up when any instance is up, down when all are down.
	 */
	public static AvailabilityState getAvailability(Long resId, ResourceType type) {
		try {
			List<Object[]> rows = APMInsightDBUtil.getRows("select max(AVAILABILITY) from apm_instances where " + (type == ResourceType.APPLICATION ? "APPLICATIONID" : "RESOURCEID") + "=?", resId);
			Object availability = rows.get(0)[0];
			return availability == null ? AvailabilityState.UNKNOWN : ((Number) availability).intValue() == 1 ? AvailabilityState.AVAILABLE : AvailabilityState.NOTAVAILABLE;
		} catch (Exception e) {
			return AvailabilityState.UNKNOWN;
		}
	}
}
