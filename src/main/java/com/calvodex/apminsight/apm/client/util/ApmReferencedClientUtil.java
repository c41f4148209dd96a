/*
 * Reads transaction alarm events of applications from APM_TXN_EVENTS for a window that getWindow
 * derives from a period code or the filter's times, returning either counts per severity or events
 * grouped per transaction. It also converts org.json objects into json-simple ones, maps instance
 * ids to application ids, and gathers the instances under a monitor group before handing them to
 * APMInsightService.
 */
package com.calvodex.apminsight.apm.client.util;

import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.apm.client.api.v3.service.APMInsightService;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Transaction alarm events of applications (APM_TXN_EVENTS), over a Site24x7 time period code or,
 * for code 50 or none, the filter's start_time and end_time.
 */
public class ApmReferencedClientUtil {
	/**
	 * Shared tail of both event queries, bound as appId, window start, window end, isKeyTxn. With
	 * isKeyTxn false the last test holds for every row, so all transactions count; with true only
	 * KEYTXN=1 rows do.
	 */
	private static final String EVENTS = " from APM_TXN_EVENTS where APPLICATIONID=? and TTIME between ? and ? and (KEYTXN=1 or ?=false)";
	/**
	 * Period code to window length in minutes, e.g. 24 gives 30 and 2 gives 10080, one week.
	 */
	private static final Map<Integer, Long> LAST_MINUTES = Map.of(28, 5L, 29, 10L, 23, 15L, 24, 30L, 0, 60L, 16, 180L, 17, 360L, 18, 720L, 1, 1440L, 2, 10080L);

	public static Map<Integer, Integer> getTxnEventCountForApp(Long appId, Integer timePeriod, JSONObject filter, boolean isKeyTxn) throws Exception {
		long[] window = getWindow(timePeriod, filter);
		Map<Integer, Integer> counts = new HashMap<>();
		// Severities without events are absent from the map rather than 0.
		for (Object[] row : APMInsightDBUtil.getRows("select SEVERITY, count(*)" + EVENTS + " group by SEVERITY", appId, window[0], window[1], isKeyTxn)) {
			// Casts SEVERITY to Integer, so the driver must return it as one; the count can be any
			// Number.
			counts.put((Integer) row[0], ((Number) row[1]).intValue());
		}
		return counts;
	}

	/**
	 * One entry per transaction with events: name, id, type, its events (newest first) and as
	 * status the severity of the newest.
	 */
	public static JSONArray getTxnEventDetailsForApp(Long appId, Integer timePeriod, JSONObject filter, boolean isKeyTxn) throws Exception {
		long[] window = getWindow(timePeriod, filter);
		// Insertion order keeps the transactions in TXNID order.
		Map<Long, JSONObject> transactions = new LinkedHashMap<>();
		// Rows come per transaction newest first, so the first row seen for a transaction is its
		// newest event.
		for (Object[] row : APMInsightDBUtil.getRows("select TXNID, TXNNAME, TXNTYPE, SEVERITY, MESSAGE, TTIME" + EVENTS + " order by TXNID, TTIME desc", appId, window[0], window[1], isKeyTxn)) {
			// The factory runs only on the first row of a transaction, which is why status is the
			// newest event's severity.
			JSONObject transaction = transactions.computeIfAbsent((Long) row[0], id -> {
				JSONObject txn = new JSONObject();
				txn.put("id", id);
				txn.put("name", row[1]);
				txn.put("type", row[2]);
				txn.put("status", row[3]);
				txn.put("events", new ArrayList<JSONObject>());
				return txn;
			});
			JSONObject event = new JSONObject();
			event.put("severity", row[3]);
			event.put("message", row[4]);
			event.put("time", row[5]);
			((List<JSONObject>) transaction.get("events")).add(event);
		}
		JSONArray details = new JSONArray();
		details.addAll(transactions.values());
		return details;
	}

	private static long[] getWindow(Integer timePeriod, JSONObject filter) {
		long now = System.currentTimeMillis();
		ZoneId zone = ZoneId.systemDefault();
		// Midnight today in the server's default time zone, in epoch milliseconds.
		long today = LocalDate.now().atStartOfDay(zone).toInstant().toEpochMilli();
		// Midnight of Monday of the current week; on a Sunday that is six days back.
		long week = LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay(zone).toInstant().toEpochMilli();
		// Custom window: start_time defaults to 0 and an end_time of 0 or absent means now, so
		// {start_time: 1000} gives 1000 to now. Both must be numbers or a ClassCastException
		// follows.
		if (timePeriod == null || timePeriod == 50) {
			long end = ((Number) filter.getOrDefault("end_time", 0L)).longValue();
			return new long[]{((Number) filter.getOrDefault("start_time", 0L)).longValue(), end > 0 ? end : now};
		}
		switch (timePeriod) {
			case 3: return new long[]{today, now};
			// Yesterday, taken as the 24 hours before today's midnight, ending one millisecond
			// before it.
			case 4: return new long[]{today - 86400000L, today - 1};
			case 11: return new long[]{week, now};
			// Last week: the seven 24-hour days before this Monday's midnight.
			case 12: return new long[]{week - 7 * 86400000L, week - 1};
			// Other codes use LAST_MINUTES, and codes not in it fall back to 60 minutes; code 2
			// gives now minus 604800000 to now.
			default: return new long[]{now - LAST_MINUTES.getOrDefault(timePeriod, 60L) * 60000L, now};
		}
	}

	/**
	 * Deep copy into json-simple types; numbers keep their type (ints stay Integer).
	 */
	public static JSONObject convertToJsonSimpleObject(org.json.JSONObject object) {
		// The cast holds because a JSONObject input always converts to a json-simple JSONObject.
		return (JSONObject) toJsonSimple(object);
	}

	private static Object toJsonSimple(Object value) {
		if (value instanceof org.json.JSONObject) {
			JSONObject copy = new JSONObject();
			((org.json.JSONObject) value).keySet().forEach(key -> copy.put(key, toJsonSimple(((org.json.JSONObject) value).get(key))));
			return copy;
		}
		if (value instanceof org.json.JSONArray) {
			JSONArray copy = new JSONArray();
			((org.json.JSONArray) value).forEach(item -> copy.add(toJsonSimple(item)));
			return copy;
		}
		// org.json's NULL marker becomes Java null; any other value is passed through as it is.
		return org.json.JSONObject.NULL.equals(value) ? null : value;
	}

	public static ArrayList<Long> getAppIdsForInsIds(Vector instanceIds) throws Exception {
		Long[] ids = new Long[instanceIds.size()];
		for (int i = 0; i < ids.length; i++) {
			// Going through toString accepts Long, Integer or numeric-string elements; anything
			// else throws NumberFormatException.
			ids[i] = Long.valueOf(instanceIds.get(i).toString());
		}
		ArrayList<Long> appIds = new ArrayList<>();
		// ANY(?) binds the whole id array as one parameter, and the (Object) cast makes the array
		// a single argument of the call.
		for (Object[] row : APMInsightDBUtil.getRows("select distinct APPLICATIONID from apm_instances where RESOURCEID = ANY(?) order by APPLICATIONID", (Object) ids)) {
			appIds.add((Long) row[0]);
		}
		return appIds;
	}

	/**
	 * The transaction events of the APM Insight instances under the monitor group, through nested
	 * groups; the window also goes into the filter, where the custom period (50) reads it.
	 */
	public static Object getTxnEventDataForMG(Long haId, long startTime, long endTime, Integer timePeriod, JSONObject filterObj, boolean isDetailsNeeded, boolean isKeyTxn) throws Exception {
		Vector<Long> instanceIds = new Vector<>();
		// The recursive query walks AM_PARENTCHILDMAPPER from haId through every level of nested
		// groups; UNION drops repeated rows so a cycle ends, and only APM-Insight-Instance
		// children are kept.
		for (Object[] row : APMInsightDBUtil.getRows("with recursive MG(RESOURCEID) as (select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=? union select p.CHILDID from AM_PARENTCHILDMAPPER p join MG on p.PARENTID=MG.RESOURCEID) select mo.RESOURCEID from MG join AM_ManagedObject mo on mo.RESOURCEID=MG.RESOURCEID where mo.TYPE='APM-Insight-Instance'", haId)) {
			instanceIds.add((Long) row[0]);
		}
		// This writes into the caller's filter object, which keeps these times after the call.
		filterObj.put("start_time", startTime);
		filterObj.put("end_time", endTime);
		return new APMInsightService().getTxnEventDataForInstances(instanceIds, startTime, endTime, timePeriod, filterObj, isDetailsNeeded, isKeyTxn);
	}
}
