package com.calvodex.apminsight.server;

import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * Values the agent-data pipeline keeps per resource (such as an agent's last contact), held in
 * APM_CACHE so every process sees them.
 */
public class APMInsightCacheAPI {

	public static String getCacheKeyWithId(String prefix, Long id) {
		return prefix + "_" + id;
	}

	public static Object getSimpleValue(String key) throws SQLException {
		List<Object[]> rows = APMInsightDBUtil.getRows("select CACHEVALUE from APM_CACHE where CACHEKEY=?", key);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}
}
