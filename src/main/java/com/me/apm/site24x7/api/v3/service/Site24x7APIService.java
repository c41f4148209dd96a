package com.me.apm.site24x7.api.v3.service;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.Constants;
import com.calvodex.apminsight.apm.client.util.ApmReferencedClientUtil;
import com.me.apm.common.api.constants.TimePeriod;
import com.me.apm.common.api.v3.model.EventsAPIRequestParams;
import com.me.apm.core.common.monitors.dao.MonitorGroupsDAO;
import com.me.apm.site24x7.api.constants.APMToSite24x7Mapper;
import com.me.apm.site24x7.api.v3.model.ChartData;
import com.me.apm.site24x7.api.v3.model.EventSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class Site24x7APIService {

	/**
	 * Transforms DAO result data into a structured format for API response.
	 *
	 * Input: Map<Category, Map<Severity, Map<SubType, Count>>> where Category is an
	 * APM category code (SYS, DBS, TXN, APM, QUE, KTXN).
	 *
	 * For each severity a ChartData is built holding the total count, the label key
	 * "dashboard.[categoryKey].[severityLabel]", the category display name and the
	 * per-subtype counts as a list of { "name": type, "count": N } entries. The
	 * severity map key is the Site24x7 severity code as a String.
	 *
	 * @param daoResult Input map from DAO containing categorized event counts
	 * @return Map<String, EventSummary> Processed data structured for API response
	 *         Key: Site24x7 category name
	 *         Value: EventSummary containing severity-wise counts and the
	 *         "dashboard.[categoryKey].title" key
	 */
	private static Map<String, EventSummary> transformToChartData(Map<String, Map<Integer, Map<String, Integer>>> daoResult) {
		APMToSite24x7Mapper mapper = new APMToSite24x7Mapper();
		Map<String, EventSummary> responseData = new HashMap<>();
		for (Map.Entry<String, Map<Integer, Map<String, Integer>>> categoryEntry : daoResult.entrySet()) {
			String category = categoryEntry.getKey();
			Map<Integer, Map<String, Integer>> severityMap = categoryEntry.getValue();
			Map<String, ChartData> severityData = new HashMap<>();
			for (Map.Entry<Integer, Map<String, Integer>> severityEntry : severityMap.entrySet()) {
				int totalCount = 0;
				List<Map<String, Object>> subTypes = new ArrayList<>();
				int severity = severityEntry.getKey();
				Map<String, Integer> typeMap = severityEntry.getValue();
				for (Map.Entry<String, Integer> typeEntry : typeMap.entrySet()) {
					String type = typeEntry.getKey();
					// A null count would throw NullPointerException on unboxing.
					int count = typeEntry.getValue();
					totalCount += count;
					Map<String, Object> typeCountMap = new HashMap<>();
					typeCountMap.put("name", type);
					typeCountMap.put("count", count);
					subTypes.add(typeCountMap);
				}
				// An entry in Constants.resGrpMap takes precedence over the mapper's name. The
				// mapper lookup still runs every time, because getOrDefault evaluates its default
				// eagerly.
				String categoryDisplayName = Constants.resGrpMap.getOrDefault(category, mapper.getAPMCategoryDisplayName(category));
				ChartData chartData = new ChartData(totalCount, mapper.getSite24x7CategoryLabel(category,severity), categoryDisplayName, subTypes);
				// A severity without a Site24x7 code, such as 4, gets the key "null". Two such
				// severities in one category would overwrite each other.
				severityData.put(String.valueOf(mapper.getSite24x7Severity(severity)), chartData);
			}
			EventSummary eventSummary = new EventSummary(severityData, "dashboard." + (mapper.getSite24x7CategoryKey(category)) + ".title");
			// An unmapped category is stored under a null key.
			responseData.put(mapper.getSite24x7Category(category), eventSummary);
		}

		return responseData;
	}

	/**
	 * Retrieves event data for monitor groups within a specified time range.
	 *
	 * @param site24x7RequestParams Request parameters containing:
	 *                              haId: MonitorGroup identifier
	 *                              startTime: Start time in milliseconds
	 *                              endTime: End time in milliseconds
	 *
	 * @return List<Map<String, Object>> Monitor group event data, or transaction
	 *         event data for transaction categories
	 * @throws Exception If data retrieval fails
	 */
	public static List<Map<String, Object>> getMonitorGroupEventsData(EventsAPIRequestParams site24x7RequestParams) throws Exception {
		List<Long> haIds = new ArrayList<>();
		haIds.add(site24x7RequestParams.getHaId());
		APMToSite24x7Mapper mapper = new APMToSite24x7Mapper();
		// An unknown Site24x7 category yields null. That matches no supported monitor type and is
		// passed on to the DAO as a one-element list.
		String categoryCode = mapper.getAPMCategory(site24x7RequestParams.getCategory());
		String duration = site24x7RequestParams.getDuration();
		// A non-empty duration overrides explicit start and end times.
		long[] timeRange = getStartAndEndTime(site24x7RequestParams.getStartTime(), site24x7RequestParams.getEndTime(), site24x7RequestParams.getDuration());
		long startTime = timeRange[0];
		long endTime = timeRange[1];
		List<String> monitorTypes = new ArrayList<>();
		if (APMToSite24x7Mapper.SUPPORTED_MONITOR_TYPES.containsKey(categoryCode)) {
			monitorTypes.add(APMToSite24x7Mapper.SUPPORTED_MONITOR_TYPES.get(categoryCode));
		}

		boolean isTxn = "TXN".equals(categoryCode);
        boolean isKeyTxn = "KTXN".equals(categoryCode);

		if (!isTxn && !isKeyTxn) {
			List<Integer> severities = new ArrayList<>();
			// Only severities 1 and 4 are requested here; clear events are not.
			severities.add(1);
			severities.add(4);
			return MonitorGroupsDAO.getEventsForMG(haIds, new ArrayList<>(Arrays.asList(categoryCode)), monitorTypes, startTime, endTime, severities, site24x7RequestParams.isIncludeCurrentStatus());
		} else {
			JSONObject filterObj = new JSONObject();
			// With the sixth argument true, the result is cast to a list.
			// getMonitorGroupEventsCount passes false and casts the result to a count map instead.
			return (List<Map<String, Object>>) ApmReferencedClientUtil.getTxnEventDataForMG(site24x7RequestParams.getHaId(), startTime, endTime,
					mapper.getSite24x7Time(duration), filterObj, true, isKeyTxn);
		}
	}

	/**
	 * Calculates start and end times for time-based queries.
	 *
	 * A non-empty duration takes precedence. Otherwise the given startTime and
	 * endTime are used if both are positive; failing that, the last hour is used.
	 *
	 * @param startTime Start time in milliseconds
	 * @param endTime   End time in milliseconds
	 * @param duration  Time period code
	 * @return long[] Array containing {startTime, endTime}
	 */
	private static long[] getStartAndEndTime(Long startTime, Long endTime, String duration) {
		// A missing or non-positive bound on either side falls back to the last hour. The order of
		// startTime and endTime is not checked.
		if (duration != null && !duration.isEmpty()) {
			return TimePeriod.getTimeRangeInMillis(duration);
		} else if (startTime == null || startTime <= 0 || endTime == null || endTime <= 0) {
			duration = TimePeriod.LAST_1_HOUR.getCode();
			return TimePeriod.getTimeRangeInMillis(duration);
		}
		return new long[] { startTime, endTime };
	}

	/**
	 * Retrieves event counts for monitor groups based on specified criteria.
	 *
	 * @param site24x7EventsAPIRequestParams Request parameters:
	 *                                       - haId: Monitor group identifier
	 *                                       - startTime/endTime/duration: Time boundaries
	 *                                       - categoryCodes: Category filters
	 *
	 * @return Map<String, EventSummary> Structured event counts
	 */
	public Map<String, EventSummary> getMonitorGroupEventsCount(EventsAPIRequestParams site24x7EventsAPIRequestParams) {
		MonitorGroupsDAO monitorGroupsDAO = new MonitorGroupsDAO();
		long[] timeRange = getStartAndEndTime(site24x7EventsAPIRequestParams.getStartTime(), site24x7EventsAPIRequestParams.getEndTime(), site24x7EventsAPIRequestParams.getDuration());
		long startTime = timeRange[0];
		long endTime = timeRange[1];
		List<String> monitorTypes = new ArrayList<>();
		for (String category : site24x7EventsAPIRequestParams.getCategoryCodes()) {
			if (APMToSite24x7Mapper.SUPPORTED_MONITOR_TYPES.containsKey(category)) {
				monitorTypes.add(APMToSite24x7Mapper.SUPPORTED_MONITOR_TYPES.get(category));
			}
		}
		List<String> categories = site24x7EventsAPIRequestParams.getCategoryCodes();
		// Unboxing throws NullPointerException if no haId was set.
		long haId = site24x7EventsAPIRequestParams.getHaId();

		Map<String, Map<Integer, Map<String, Integer>>> daoResult = new HashMap<>();
		// Checks if categories contain anything other than TXN. If true, it fetches event data from monitorGroupsDAO.
		if(categories.stream().anyMatch(category -> !category.equals("TXN"))) {
			daoResult = monitorGroupsDAO.getEventsCountForMG(Collections.singletonList(haId), categories, startTime, endTime,
					site24x7EventsAPIRequestParams.isIncludeCurrentStatus(), monitorTypes, true);
		}
		// TXN and KTXN are fetched and stored each under its own category.
		for (String txnCategory : categories) if (txnCategory.equals("TXN") || txnCategory.equals("KTXN")) {
			APMToSite24x7Mapper mapper = new APMToSite24x7Mapper();
			JSONObject filterObj = new JSONObject();
			try {
				boolean isKeyTxn = txnCategory.equals("KTXN");
				Map<Integer, Integer> txnEventCountMap = (Map<Integer, Integer>) ApmReferencedClientUtil.getTxnEventDataForMG(haId, startTime, endTime,
						mapper.getSite24x7Time(site24x7EventsAPIRequestParams.getDuration()), filterObj, false, isKeyTxn);
				Map<Integer, Map<String, Integer>> txnMap = new HashMap<>();
				// Default Data in case of no transactions are available for the monitor group.
				if (txnEventCountMap == null || txnEventCountMap.isEmpty()) {
					txnEventCountMap = new HashMap<>();
					txnEventCountMap.put(1, 0);
					txnEventCountMap.put(5, 0);
				}
				for (Map.Entry<Integer, Integer> entry : txnEventCountMap.entrySet()) {
					Map<String, Integer> typeMap = new HashMap<>();
					int count = entry.getValue();
					// A zero count leaves the subtype map empty, so the chart lists no subtype for
					// that severity.
					if (count > 0) {
						typeMap.put(isKeyTxn ? "KTXN" : "TXN", entry.getValue());
						txnMap.put(entry.getKey(), typeMap);
					} else {
						txnMap.put(entry.getKey(), new HashMap<String, Integer>());
					}
				}
				if (!txnMap.isEmpty()) {
					// This replaces any entry the DAO already returned under the same category.
					daoResult.put(isKeyTxn ? "KTXN" : "TXN", txnMap);
				}
			} catch (Exception e) {
				// Failures are logged at debug level and swallowed, so the response is still
				// built, just without a transaction entry.
				AMLog.debug("getMonitorGroupEventsCount() :: Error while fetching txn data: " + e.getMessage());
			}
		}

		return transformToChartData(daoResult);
	}



}
