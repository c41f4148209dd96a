/*
 * Reads the service monitors registered under a host from AM_HOST_SERVICE_INFO by parent id, one
 * three-string row per service.
 */
package com.adventnet.appmanager.server.hostresources.datacollection;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

public class HostResourceMonitor {

	/** The service monitors under the host, each [service id, service name, display name]. */
	public Vector<Vector<String>> getConfiguredServicesForHost(String resourceId, String mode, String serviceName) {
		Vector<Vector<String>> services = new Vector<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID, SERVICENAME, DISPLAYNAME FROM AM_HOST_SERVICE_INFO WHERE PARENTID = ?");
			ps.setLong(1, Long.parseLong(resourceId));
			rs = ps.executeQuery();
			while (rs.next()) {
				// List.of rejects nulls, so a null id or name throws and ends the loop; a null
				// display name instead becomes the text "null" through String.valueOf.
				services.add(new Vector<>(List.of(rs.getString(1), rs.getString(2), String.valueOf(rs.getString(3)))));
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller gets the rows read so far, possibly none.
			AMLog.info("HostResourceMonitor :: getConfiguredServicesForHost : " + resourceId + " : " + e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return services;
	}
}
