/*
 * Stand-in for the network-management platform's NmsUtil (not served by any registry): the
 * EventAPI, whose event clean-up interval is the setting am.event.cleanup.days (default 30).
 */
package com.adventnet.nms.util;

import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.nms.eventdb.EventAPI;

public class NmsUtil {

	public static Object getAPI(String name) {
		if ("EventAPI".equals(name)) {
			return (EventAPI) () -> Integer.parseInt(EnterpriseUtil.getAMServerProperties().getProperty("am.event.cleanup.days", "30"));
		}
		return null;
	}
}
