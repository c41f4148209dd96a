package com.adventnet.appmanager.struts.beans;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.FormatUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Actions on a stored alert (Alert.ENTITY): the entity goes into success when its alert was
 * changed, otherwise into failure with the reason.
 */
public class AlarmUtil {

	private static void updateAlert(String entity, Map failure, List success, String sql, Object... values) {
		try {
			if (AMConnectionPool.executeUpdate(sql, values) > 0) {
				success.add(entity);
			} else {
				failure.put(entity, "No alarm for " + entity);
			}
		} catch (Exception e) {
			failure.put(entity, String.valueOf(e.getMessage()));
		}
	}

	public static void pickupalarm(String entity, Hashtable failure, ArrayList success, String userName, String requestFromAdmin) {
		updateAlert(entity, failure, success, "UPDATE Alert SET WHO = ? WHERE ENTITY = ?", userName, entity);
	}

	public static void unPickupAlarm(String entity, Hashtable failure, ArrayList success, String userName, String requestFromAdmin) {
		updateAlert(entity, failure, success, "UPDATE Alert SET WHO = 'NULL' WHERE ENTITY = ?", entity);
	}

	/** Sets the alert to clear (5) and records the change as an event of its history. */
	public static void clearAlarmUtil(String entity, Hashtable failure, ArrayList success, String userName) {
		long now = System.currentTimeMillis();
		updateAlert(entity, failure, success, "WITH CLEARED AS (UPDATE Alert SET SEVERITY = 5, MODTIME = ? WHERE ENTITY = ? RETURNING SOURCE, CATEGORY) "
				+ "INSERT INTO Event (SOURCE, CATEGORY, SEVERITY, TEXT, TTIME) SELECT SOURCE, CATEGORY, 5, ?, ? FROM CLEARED", now, entity, FormatUtil.getString("am.alarms.cleared.event.text", userName), now);
	}

	public static void updateAdminPickupStatus(String who, String entity) {
		updateAlert(entity, new Hashtable(), new ArrayList(), "UPDATE Alert SET WHO = ? WHERE ENTITY = ?", who, entity);
	}

	/** Forwards an action to the managed server owning the entity; this install manages none. */
	public static Properties syncAlarmOperations(Properties request) {
		Properties response = new Properties();
		response.setProperty("code", "404");
		response.setProperty("data", "No managed server for " + request.getProperty("entity"));
		return response;
	}
}
