/*
 * Per-resource checks: whether a resource is unmanaged, and whether an instance's agent may be
 * upgraded. Also re-reads a chosen set of applications.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.apm.util.APMInsightServerUtil;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InsightUtilApi {

	/**
	 * Reads the given applications afresh.
	 */
	public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> appIds) throws SQLException {
		Map<Long, ApplicationInfo> applications = new HashMap<>();
		// One query runs per id; an id with no application maps to null, and duplicate ids
		// collapse.
		for (Long appId : appIds) {
			applications.put(appId, APMInsightDBUtil.getApplicationInfo(appId));
		}
		return applications;
	}

	public static boolean isUnManaged(Long resourceId) {
		try {
			return !APMInsightDBUtil.getRows("select RESID from AM_UnManagedNodes where RESID=?", resourceId).isEmpty();
		} catch (SQLException e) {
			// A read failure counts the resource as managed.
			return false;
		}
	}

	/**
	 * A managed instance whose agent is older than the one shipped, with the upgrade package at hand.
	 */
	public static boolean isAgentUpdateAllowed(Long resourceId) {
		try {
			InstanceInfo info = APMInsightDBUtil.getInstanceInfoForInsId(resourceId);
			// The checks run in order and stop at the first false. A JAVA agent at 6.0 is below
			// the shipped 6.2, so it passes when managed and the package exists. A TYPE not in
			// InstanceType makes valueOf throw, and the catch returns false.
			return info != null && !isUnManaged(resourceId) && APMInsightServerUtil.isAgentFileExists(info.getAgentType()) && info.getAgentVersion() < InstanceType.valueOf(info.getAgentType()).getCurrentAgentVersion();
		} catch (Exception e) {
			return false;
		}
	}
}
