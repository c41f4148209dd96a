package com.me.apm.alarm.api.v3.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class APMAlarmUtil {
	private static final Map<String, Integer> SEVERITY_CODES = Map.of("critical", 1, "warning", 4, "clear", 5, "down", 11, "up", 15);

	/** Availability attributes (type 1) are Down or Up; the others Critical, Warning or Clear. */
	public static String getSeverityText(int severity, int attributeType) {
		switch (severity) {
		case 1:
			return attributeType == 1 ? "Down" : "Critical";
		case 4:
			return "Warning";
		case 5:
			return attributeType == 1 ? "Up" : "Clear";
		default:
			return "Unknown";
		}
	}

	public static String convertMillisToPrettyTime(long elapsedMillis) {
		long seconds = Math.max(elapsedMillis, 0) / 1000;
		if (seconds < 60) {
			return seconds + " secs";
		} else if (seconds < 3600) {
			return seconds / 60 + " mins";
		} else if (seconds < 86400) {
			return seconds / 3600 + " hours";
		}
		return seconds / 86400 + " days";
	}

	/**
	 * Comma-separated severity names to the codes compared with TEMP_SEVERITY: critical 1, warning
	 * 4, clear 5, and for availability attributes down 11, up 15. An unknown name gives 0, which
	 * matches no alarm.
	 */
	public static int[] getSeverityArray(String severityFilter) {
		String[] names = severityFilter.split(",");
		int[] severities = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			severities[i] = SEVERITY_CODES.getOrDefault(names[i].trim().toLowerCase(), 0);
		}
		return severities;
	}

	/** A period ending now: a number of hours ("24h") or days ("7d"); returns {start, end}. */
	public static long[] getTimeRangeInMillis(String duration) {
		long amount = Long.parseLong(duration.substring(0, duration.length() - 1));
		long unit = duration.toLowerCase().endsWith("d") ? 86400000L : 3600000L;
		long end = System.currentTimeMillis();
		return new long[] { end - amount * unit, end };
	}

	/** Groups the comma-separated entities by the server that handles them: 1 is this server. */
	public static Map<Long, HashSet<String>> groupEntitywithProbeId(String entities) {
		Map<Long, HashSet<String>> grouped = new HashMap<>();
		for (String entity : entities.split(",")) {
			if (!entity.trim().isEmpty()) {
				grouped.computeIfAbsent(1L, k -> new HashSet<>()).add(entity.trim());
			}
		}
		return grouped;
	}
}
