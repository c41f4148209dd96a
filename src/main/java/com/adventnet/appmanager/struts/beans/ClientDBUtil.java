package com.adventnet.appmanager.struts.beans;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class ClientDBUtil {

	public static ArrayList<String> getAssociatedMonitorGroupsForOwner(String userName) {
		ArrayList<String> groups = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("WITH RECURSIVE mg (ID) AS (SELECT ur.RESOURCEID FROM AM_USERRESOURCESTABLE ur INNER JOIN AM_USERS u ON u.USERID = ur.USERID INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = ur.RESOURCEID AND mo.TYPE = 'HAI' WHERE u.USERNAME = ? UNION SELECT pcm.CHILDID FROM AM_PARENTCHILDMAPPER pcm INNER JOIN mg ON pcm.PARENTID = mg.ID INNER JOIN AM_ManagedObject mo ON mo.RESOURCEID = pcm.CHILDID AND mo.TYPE = 'HAI') SELECT ID FROM mg");
			ps.setString(1, userName);
			rs = ps.executeQuery();
			while (rs.next()) {
				groups.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return groups;
	}
}
