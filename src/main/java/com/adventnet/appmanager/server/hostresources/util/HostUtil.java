/*
 * Pushes host availability changes into the fault system. One method turns an up or down state
 * into a threshold check on the host's Availability attribute; the other forces every process and
 * service monitor under a host to down in one upsert.
 */
package com.adventnet.appmanager.server.hostresources.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.fault.AMThresholdApplier;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AttributesGlobalCache;
import com.adventnet.appmanager.util.FormatUtil;

public class HostUtil {

	/** Raises (availability 0) or clears (1) the availability alert of the host. */
	public static void applyThresholdForAvailabilityChange(int resourceId, int availability, long time, String type) {
		// The value handed to the threshold applier is the inverse of availability: down (0)
		// passes 1 with the "down" message, anything else passes 0 with the "up" message.
		new AMThresholdApplier().applyThreshold(resourceId, AttributesGlobalCache.getAttributeIdUsingDisplayName("Availability", type), availability == 0 ? 1L : 0L, time,
				FormatUtil.getString(availability == 0 ? "am.server.agent.monitor.down" : "am.server.agent.monitor.up"));
	}

	/** Marks the process and service monitors under the host down. */
	public static void handleProcessAndServiceDown(int resourceId, String type, String resourceName, long time) {
		try {
			// UNION merges the process and service children; ON CONFLICT rewrites existing rows to
			// availability 0, health 1 and the new time. Parameters follow the two SELECTs: time
			// and host id, twice.
			AMConnectionPool.executeUpdate("INSERT INTO AM_ManagedObjectData (RESID, AVAILABILITY, HEALTH, MODTIME) SELECT RESOURCEID, 0, 1, ? FROM AM_HOST_PROCESS_INFO WHERE PARENTID = ? "
					+ "UNION SELECT RESOURCEID, 0, 1, ? FROM AM_HOST_SERVICE_INFO WHERE PARENTID = ? ON CONFLICT (RESID) DO UPDATE SET AVAILABILITY = 0, HEALTH = 1, MODTIME = EXCLUDED.MODTIME",
					time, (long) resourceId, time, (long) resourceId);
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller cannot tell whether the children
			// were marked.
			AMLog.info("HostUtil :: handleProcessAndServiceDown : " + resourceName + " : " + e.getMessage());
		}
	}
}
