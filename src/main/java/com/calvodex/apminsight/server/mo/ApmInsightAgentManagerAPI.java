/*
 * Unmanaging adds ids to AM_UnManagedNodes, managing removes them, and deleting removes the
 * resources' rows from four tables. Every write goes through APMInsightDBUtil.getRows, with the id
 * list bound as one bigint array. For applications, withInstances appends the instance ids first.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages, unmanages or deletes the applications or instances listed (comma-separated) in the
 * request parameter resourceId; an application's action covers its instances.
 */
public class ApmInsightAgentManagerAPI {
	/**
	 * Removes each listed id; an id that is not listed changes nothing.
	 */
	private static final String MANAGE = "delete from AM_UnManagedNodes where RESID = ANY(?)";
	/**
	 * unnest turns the array into rows, and on conflict do nothing skips rows that would violate a
	 * constraint, such as an id already unmanaged.
	 */
	private static final String UNMANAGE = "insert into AM_UnManagedNodes (RESID) select unnest(?) on conflict do nothing";

	public static void manageApplications(HttpServletRequest request) throws SQLException {
		// The (Object) cast keeps the array as one parameter instead of spreading it as varargs.
		APMInsightDBUtil.getRows(MANAGE, (Object) withInstances(getIds(request)));
	}

	public static void manageAgents(HttpServletRequest request) throws SQLException {
		APMInsightDBUtil.getRows(MANAGE, (Object) getIds(request));
	}

	public static void unManageApplications(HttpServletRequest request) throws SQLException {
		APMInsightDBUtil.getRows(UNMANAGE, (Object) withInstances(getIds(request)));
	}

	public static void unManageAgents(HttpServletRequest request) throws SQLException {
		APMInsightDBUtil.getRows(UNMANAGE, (Object) getIds(request));
	}

	public static void deleteApplications(HttpServletRequest request) throws SQLException {
		delete(withInstances(getIds(request)));
	}

	public static void deleteAgents(HttpServletRequest request) throws SQLException {
		delete(getIds(request));
	}

	private static void delete(Long[] ids) throws SQLException {
		// Each string joins a table and its id column, giving for example "delete from
		// apm_instances where RESOURCEID = ANY(?)". An exception ends the loop, so later tables
		// are not reached.
		for (String table : new String[]{"apm_instances where RESOURCEID", "AM_ManagedObject where RESOURCEID", "AM_UnManagedNodes where RESID", "AM_PARENTCHILDMAPPER where CHILDID"}) {
			APMInsightDBUtil.getRows("delete from " + table + " = ANY(?)", (Object) ids);
		}
	}

	private static Long[] getIds(HttpServletRequest request) {
		// "3, 8" gives [3, 8]. A missing parameter throws NullPointerException, and a blank or
		// non-numeric entry throws NumberFormatException.
		return Arrays.stream(request.getParameter("resourceId").split(",")).map(id -> Long.valueOf(id.trim())).toArray(Long[]::new);
	}

	private static Long[] withInstances(Long[] appIds) throws SQLException {
		// The application ids are kept and their instance ids appended: app 3 with instances 11
		// and 12 gives [3, 11, 12].
		List<Long> ids = new ArrayList<>(Arrays.asList(appIds));
		for (Object[] row : APMInsightDBUtil.getRows("select RESOURCEID from apm_instances where APPLICATIONID = ANY(?)", (Object) appIds)) {
			ids.add((Long) row[0]);
		}
		return ids.toArray(new Long[0]);
	}
}
