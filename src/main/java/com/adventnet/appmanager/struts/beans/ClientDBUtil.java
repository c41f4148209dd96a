package com.adventnet.appmanager.struts.beans;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ClientDBUtil {

	private static ArrayList<String> idsFor(String sql, String userName) {
		ArrayList<String> ids = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(sql);
			ps.setString(1, userName);
			rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
		} catch (Exception e) {
			AMLog.debug("ClientDBUtil :: idsFor : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return ids;
	}

	/** Resources assigned to the user, with everything below the assigned monitor groups. */
	public static Vector<String> getResourceIdentity(String userName) {
		return new Vector<>(idsFor("WITH RECURSIVE OWNED AS (SELECT ur.RESOURCEID FROM AM_USERRESOURCESTABLE ur INNER JOIN AM_USERS u ON u.USERID = ur.USERID WHERE u.USERNAME = ? "
				+ "UNION SELECT pc.CHILDID FROM AM_PARENTCHILDMAPPER pc INNER JOIN OWNED o ON o.RESOURCEID = pc.PARENTID) SELECT CAST(RESOURCEID AS VARCHAR) FROM OWNED", userName));
	}

	/** Monitor groups assigned to the user. */
	public static ArrayList<String> getAssociatedMonitorGroupsForOwner(String userName) {
		return idsFor("SELECT CAST(ur.RESOURCEID AS VARCHAR) FROM AM_USERRESOURCESTABLE ur INNER JOIN AM_USERS u ON u.USERID = ur.USERID "
				+ "INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = ur.RESOURCEID AND mo.TYPE = 'HAI' WHERE u.USERNAME = ?", userName);
	}

	public static boolean isResourceIdOwnedByUser(Long resourceId, HttpServletRequest request) {
		return getResourceIdentity(request.getRemoteUser()).contains(String.valueOf(resourceId));
	}
}
