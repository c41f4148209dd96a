/*
 * Registers a host reported by an agent as a new monitor: a fresh id from the AM_RESOURCEID_SEQ
 * sequence is written into AM_ManagedObject and AM_HOSTINFO and handed back through dcProps.
 */
package com.adventnet.appmanager.server.discovery;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.ResultSet;
import java.util.Properties;

public class HostDiscoveryHandler {

	/** Adds the host monitor of an agent (AM_ManagedObject, AM_HOSTINFO with ISAGENT 1); its id goes to dcProps "resourceId". */
	public boolean discoverHostFromAgent(Properties hostProps, Properties dcProps, String type) throws Exception {
		// nextval is PostgreSQL syntax; closeResultSet below also closes the plain Statement
		// behind this result.
		ResultSet rs = AMConnectionPool.executeQueryStmt("SELECT nextval('AM_RESOURCEID_SEQ')");
		rs.next();
		long resourceId = rs.getLong(1);
		AMConnectionPool.closeResultSet(rs);
		String hostName = hostProps.getProperty("HostName");
		long now = System.currentTimeMillis();
		// The HostName property serves as both resource name and display name.
		AMConnectionPool.executeUpdate("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE, CREATIONTIME, MODIFIEDTIME) VALUES (?, ?, ?, ?, ?, ?)", resourceId, hostName, hostName, type, now, now);
		AMConnectionPool.executeUpdate("INSERT INTO AM_HOSTINFO (RESOURCEID, ISAGENT, IPADDRESS) VALUES (?, 1, ?)", resourceId, hostProps.getProperty("HOST_IP"));
		dcProps.put("resourceId", String.valueOf(resourceId));
		// Errors propagate as exceptions, so a normal return is always true.
		return true;
	}
}
