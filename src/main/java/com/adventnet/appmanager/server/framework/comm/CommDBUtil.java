package com.adventnet.appmanager.server.framework.comm;

import com.adventnet.appmanager.util.EnterpriseUtil;
import com.calvodex.apminsight.apm.util.APMInsightServerUtil;

import java.util.Map;

public class CommDBUtil {

	/**
	 * The managed server whose block of ids holds the resource; null when no managed server owns it.
	 */
	public static Map getDistributedServer(int resourceId) throws Exception {
		for (Object server : APMInsightServerUtil.getDistributedAPMInsightServers()) {
			if (String.valueOf(resourceId / EnterpriseUtil.RANGE).equals(((Map) server).get("SERVERID"))) {
				return (Map) server;
			}
		}
		return null;
	}
}
