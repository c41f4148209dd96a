/*
 * Answers which resources a user may see by walking AM_PARENTCHILDMAPPER downward from the user's
 * rows in AM_USERRESOURCESTABLE, and returns the resource ids as strings.
 */
package com.adventnet.appmanager.struts.beans;

import com.adventnet.appmanager.util.DBUtil;

import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ClientDBUtil {

	/** Resources assigned to the user, with everything below the assigned monitor groups. */
	public static Vector<String> getResourceIdentity(String userName) {
		// The recursive step adds the children of every id found so far, and UNION drops repeats,
		// so a cycle ends. Assigning 10, with child 11 and grandchild 12, gives 10, 11 and 12.
		return new Vector<>(DBUtil.valuesOf("WITH RECURSIVE OWNED AS (SELECT ur.RESOURCEID FROM AM_USERRESOURCESTABLE ur INNER JOIN AM_USERS u ON u.USERID = ur.USERID WHERE u.USERNAME = ? "
				+ "UNION SELECT pc.CHILDID FROM AM_PARENTCHILDMAPPER pc INNER JOIN OWNED o ON o.RESOURCEID = pc.PARENTID) SELECT CAST(RESOURCEID AS VARCHAR) FROM OWNED", userName));
	}

	public static boolean isResourceIdOwnedByUser(Long resourceId, HttpServletRequest request) {
		// Compares string forms, since the query casts ids to VARCHAR.
		return getResourceIdentity(request.getRemoteUser()).contains(String.valueOf(resourceId));
	}

	/** Monitor groups assigned to the user, with their sub-groups. */
	public static ArrayList<String> getAssociatedMonitorGroupsForOwner(String userName) {
		// Both the seed and the step keep only type 'HAI', so the walk stops below any other type.
		return DBUtil.valuesOf("WITH RECURSIVE OWNEDGROUPS AS (SELECT ur.RESOURCEID FROM AM_USERRESOURCESTABLE ur INNER JOIN AM_USERS u ON u.USERID = ur.USERID "
				+ "INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = ur.RESOURCEID AND mo.TYPE = 'HAI' WHERE u.USERNAME = ? UNION SELECT pc.CHILDID FROM AM_PARENTCHILDMAPPER pc "
				+ "INNER JOIN OWNEDGROUPS g ON g.RESOURCEID = pc.PARENTID INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = pc.CHILDID AND mo.TYPE = 'HAI') SELECT CAST(RESOURCEID AS VARCHAR) FROM OWNEDGROUPS", userName);
	}
}
