/*
 * Turns epoch millis into ISO-8601 text with offset in the JVM's default zone, cut to whole
 * seconds; 0 or less gives null. Example with a UTC default zone: 1500 gives 1970-01-01T00:00:01Z.
 */
package com.me.apm.common.api.utils;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class APIDateTimeUtil {

	public static String getTimeInGlobalFormat(long epochMillis) {
		if (epochMillis <= 0) {
			return null;
		}
		return OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
}
