package com.adventnet.appmanager.fault;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/**
 * Applies the fixed threshold of an error attribute: a value above 0 raises the alert of the
 * attribute (severity 1, critical), 0 clears it (severity 5). Alert.ENTITY is resourceid_attributeid.
 */
public class AMThresholdApplier {

	public void applyThreshold(int resourceId, int attributeId, long value, long time, String message) {
		try {
			AMConnectionPool.executeUpdate("INSERT INTO Alert (ENTITY, SOURCE, CATEGORY, SEVERITY, CREATETIME, MODTIME, MMESSAGE, WHO) VALUES (?, ?, ?, ?, ?, ?, ?, 'NULL') "
					+ "ON CONFLICT (ENTITY) DO UPDATE SET SEVERITY = EXCLUDED.SEVERITY, MODTIME = EXCLUDED.MODTIME, MMESSAGE = EXCLUDED.MMESSAGE",
					resourceId + "_" + attributeId, (long) resourceId, String.valueOf(attributeId), value > 0 ? 1 : 5, time, time, message);
		} catch (Exception e) {
			AMLog.info("AMThresholdApplier :: applyThreshold : " + resourceId + "_" + attributeId + " : " + e.getMessage());
		}
	}
}
