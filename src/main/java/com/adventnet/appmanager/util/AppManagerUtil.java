/*
 * Writes monitor-addition messages to AMLog at info level.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

public class AppManagerUtil {
	public static void logMOaddition(String resourceId, String parentId, String displayName, String type) {
		// Only resourceId and type reach the log; parentId and displayName are not used.
		AMLog.info("AppManagerUtil :: monitor added : " + resourceId + " of type " + type);
	}

	public static void logMonitorAdditon(String resourceId, String addedBy) {
		AMLog.info("Monitor " + resourceId + " added by " + addedBy);
	}
}
