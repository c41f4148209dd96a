package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.apm.util.ApmReferencedUtil;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.InstanceInfo;

public class APMInsightUtil {

	public static boolean isServiceUpdateAvilable(InstanceInfo info) {
		return Float.parseFloat(info.getServiceVersion()) < Float.parseFloat(ApmReferencedUtil.agentVersionProps.getProperty("service", "0"));
	}

	/**
	 * The time an agent upgrade of the instance is scheduled for, as the upgrade scheduler stored it.
	 */
	public static String getUpdateScheduleTimeFromCache(Long resourceId) {
		try {
			Object time = APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("AGENT_UPGRADE_SCHEDULED_TIME", resourceId));
			return time == null ? null : time.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
