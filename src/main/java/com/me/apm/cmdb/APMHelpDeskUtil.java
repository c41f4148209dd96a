package com.me.apm.cmdb;

import com.adventnet.appmanager.util.EnterpriseUtil;

/** Links to help-desk tickets; empty when no help desk is configured (am.helpdesk.url). */
public class APMHelpDeskUtil {

	private static String baseUrl() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.helpdesk.url", "");
	}

	public static String getTicketUrl(long workOrderId) {
		return baseUrl().isEmpty() ? "" : baseUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + workOrderId;
	}

	public static String getTicketUrl(String sysId) {
		return baseUrl().isEmpty() ? "" : baseUrl() + "/nav_to.do?uri=incident.do?sys_id=" + sysId;
	}
}
