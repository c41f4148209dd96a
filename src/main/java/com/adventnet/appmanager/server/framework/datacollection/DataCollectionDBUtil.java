/*
 * Removes host monitors on request. For each resource id it deletes the id from two monitor
 * tables, clears the host's agent flag in AM_HOSTINFO and queues a DELETE_MONITORING action
 * through ServerAgentUtil.
 */
package com.adventnet.appmanager.server.framework.datacollection;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.serveragent.model.ActionDetailsPojo;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.utils.APMAPIException;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.util.Properties;

import javax.ws.rs.core.Response;

public class DataCollectionDBUtil {

	/**
	 * Each entry is a table name followed by its WHERE column, so appending " = ?" completes the
	 * clause, e.g. "DELETE FROM AM_UnManagedNodes WHERE RESID = ?".
	 */
	private static final String[] MONITOR_TABLES = {"AM_UnManagedNodes WHERE RESID", "AM_USERRESOURCESTABLE WHERE RESOURCEID"};

	/**
	 * Marks the monitors' hosts as no longer agents, keeping their agent rows, and queues DELETE_MONITORING so that their agents stop.
	 */
	public static void deleteMonitor(String[] resourceIds, Properties options, String resourceType) throws APMAPIException {
		try {
			for (String resourceId : resourceIds) {
				long resId = Long.parseLong(resourceId);
				for (String table : MONITOR_TABLES) {
					AMConnectionPool.executeUpdate("DELETE FROM " + table + " = ?", resId);
				}
				AMConnectionPool.executeUpdate("UPDATE AM_HOSTINFO SET ISAGENT = 0 WHERE RESOURCEID = ?", resId);
				// triggerAgentActions inserts nothing while a DELETE_MONITORING action is still
				// pending for the id, so repeated deletes queue one action.
				new ServerAgentUtil().triggerAgentActions(ActionDetailsPojo.builder().setAction(ServerAgentWMSActions.DELETE_MONITORING).setResourceId(resId).build());
				AMLog.serverAgentInfo("DataCollectionDBUtil :: deleteMonitor : deleted " + resourceType + " monitor " + resId);
			}
		} catch (Exception e) {
			// Any failure, including a non-numeric id, ends the loop; ids earlier in the array
			// have already been changed.
			AMLog.serverAgentErr("DataCollectionDBUtil :: deleteMonitor : " + e.getMessage(), e);
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
		}
	}
}
