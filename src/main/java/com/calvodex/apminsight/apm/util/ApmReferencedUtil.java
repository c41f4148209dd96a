/*
 * Loads the agent version properties once when the class loads, and stores the count of managed
 * APM Insight instances as a global configuration value.
 */
package com.calvodex.apminsight.apm.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ApmReferencedUtil {

	/**
	 * upgrade.<agent type> = the lowest agent version that upgrades in place; service = the latest
	 * service version.
	 */
	public static final Properties agentVersionProps = new Properties();

	static {
		try (InputStream in = ApmReferencedUtil.class.getResourceAsStream("/apminsight-agentversion.properties")) {
			// An IOException is only logged, leaving agentVersionProps empty, so lookups fall back
			// to their own defaults.
			agentVersionProps.load(in);
		} catch (IOException e) {
			AMLog.debug("ApmReferencedUtil :: agent versions cannot be read : " + e.getMessage());
		}
	}

	/**
	 * Counts the managed instances into am.apminsight.active.instances.
	 */
	public static void updateActiveInstances() {
		try {
			// Unmanaged instances are not counted: 10 instances with 3 in AM_UnManagedNodes store
			// 7.
			Object count = APMInsightDBUtil.getRows("select count(*) from AM_ManagedObject where TYPE=? and RESOURCEID not in (select RESID from AM_UnManagedNodes)", ResourceType.INSTANCE.getName()).get(0)[0];
			DBUtil.insertOrUpdateGlobalConfigValue("am.apminsight.active.instances", count.toString());
		} catch (Exception e) {
			// On failure the stored count stays as it was.
			AMLog.debug("ApmReferencedUtil :: updateActiveInstances : " + e.getMessage());
		}
	}
}
