/*
 * Checks that APMToSite24x7Mapper translates category codes, time period codes and severities in
 * both directions, and that TimePeriod computes its time ranges correctly. CODES holds six known
 * category codes followed by an unknown one and null, so each mapping's fallback is checked as
 * well.
 */
package com.me.apm.site24x7.api;

import static org.junit.jupiter.api.Assertions.*;

import com.me.apm.common.api.constants.TimePeriod;
import com.me.apm.site24x7.api.constants.APMToSite24x7Mapper;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class APMToSite24x7MapperTest {
	private final APMToSite24x7Mapper mapper = new APMToSite24x7Mapper();
	private static final List<String> CODES = Arrays.asList("SYS", "DBS", "TXN", "APM", "QUE", "KTXN", "XYZ", null);

	@Test
	void mapsCategoriesBothWays() {
		List<String> site24x7 = Arrays.asList("servers", "databases", "transactions", "instances", "queries", "key_transactions", null, null);
		assertEquals(site24x7, CODES.stream().map(mapper::getSite24x7Category).collect(Collectors.toList()));
		// The key form differs from the category only for KTXN, where the underscore becomes a
		// dot.
		assertEquals(Arrays.asList("servers", "databases", "transactions", "instances", "queries", "key.transactions", null, null), CODES.stream().map(mapper::getSite24x7CategoryKey).collect(Collectors.toList()));
		// SYS and DBS have no display name and map to null.
		assertEquals(Arrays.asList(null, null, "Transactions", "APM Insight Instance", "Query Monitors", "Key Transactions", null, null), CODES.stream().map(mapper::getAPMCategoryDisplayName).collect(Collectors.toList()));
		// Mapping back keeps the list's length, with null where the input had null.
		assertEquals(Arrays.asList("SYS", "DBS", "TXN", "APM", "QUE", "KTXN", null, null), mapper.getAPMCategories(site24x7));
		assertNull(mapper.getAPMCategory("hosts"));
		// Unlike the single mappings, the list form drops unknown and null codes, so four codes in
		// give two out.
		assertEquals(List.of("servers", "key_transactions"), mapper.getSite24x7Categories(Arrays.asList("SYS", "XYZ", null, "KTXN")));
		// A label is dashboard, then the category key, then a severity word: 1 gives critical, 4
		// warning and 5 clear, while severity 2 or an unknown category gives null in its place.
		assertEquals(List.of("dashboard.key.transactions.critical", "dashboard.servers.warning", "dashboard.queries.clear", "dashboard.servers.null", "dashboard.null.clear"),
				List.of(mapper.getSite24x7CategoryLabel("KTXN", 1), mapper.getSite24x7CategoryLabel("SYS", 4), mapper.getSite24x7CategoryLabel("QUE", 5), mapper.getSite24x7CategoryLabel("SYS", 2), mapper.getSite24x7CategoryLabel("XYZ", 5)));
		// The monitor type listed for APM maps back to the APM category.
		assertEquals("APM", APMToSite24x7Mapper.TYPE_TO_CATEGORY_MAPPING.get(APMToSite24x7Mapper.SUPPORTED_MONITOR_TYPES.get("APM")));
	}

	@Test
	void mapsTimesAndSeverities() {
		List<Integer> times = Stream.of(TimePeriod.values()).map(p -> mapper.getSite24x7Time(p.getCode())).collect(Collectors.toList());
		// Fourteen distinct values, none of them 50, show that each period gets its own number.
		assertEquals(14, new HashSet<>(times).size());
		assertFalse(times.contains(50));
		// getAPMTime undoes getSite24x7Time for every period.
		Stream.of(TimePeriod.values()).forEach(p -> assertEquals(p.getCode(), mapper.getAPMTime(mapper.getSite24x7Time(p.getCode()))));
		// 50 is the answer for any code the mapper does not know, including empty and null, and
		// getAPMTime gives null for 50.
		assertEquals(List.of(0, 1, 2, 50, 50), Stream.of("1H", "24H", "7D", "2H", "").map(mapper::getSite24x7Time).collect(Collectors.toList()));
		assertEquals(50, mapper.getSite24x7Time(null));
		assertNull(mapper.getAPMTime(50));
		// Severity 1 maps to 0 and 5 maps to 1, while 4 and 2 have no value.
		assertEquals(Arrays.asList(0, null, 1, null), Stream.of(1, 4, 5, 2).map(mapper::getSite24x7Severity).collect(Collectors.toList()));
	}

	@Test
	void timePeriodsEndNowOrAtWholeDays() {
		long now = System.currentTimeMillis();
		long[] hour = TimePeriod.getTimeRangeInMillis(TimePeriod.LAST_1_HOUR.getCode());
		// The last hour ends at most a second after the test's now and spans exactly 3600000 ms.
		assertTrue(hour[1] >= now && hour[1] - now < 1000);
		assertEquals(3600000, hour[1] - hour[0]);
		long[] yesterday = TimePeriod.getTimeRangeInMillis("YESTERDAY");
		long[] today = TimePeriod.getTimeRangeInMillis("TODAY");
		// Yesterday ends 1 ms before today begins and starts at local midnight.
		assertEquals(today[0] - 1, yesterday[1]);
		assertEquals(LocalTime.MIDNIGHT, Instant.ofEpochMilli(yesterday[0]).atZone(ZoneId.systemDefault()).toLocalTime());
		long[] thisWeek = TimePeriod.getTimeRangeInMillis("THIS_WEEK");
		long[] lastWeek = TimePeriod.getTimeRangeInMillis("LAST_WEEK");
		ZonedDateTime monday = Instant.ofEpochMilli(thisWeek[0]).atZone(ZoneId.systemDefault());
		// This week starts on a Monday in the system zone; last week starts one week earlier and
		// ends 1 ms before this week begins.
		assertEquals(DayOfWeek.MONDAY, monday.getDayOfWeek());
		assertEquals(List.of(monday.minusWeeks(1).toInstant().toEpochMilli(), thisWeek[0] - 1), List.of(lastWeek[0], lastWeek[1]));
		// A code that getSite24x7Time answers with 50 makes getTimeRangeInMillis throw instead.
		assertThrows(IllegalArgumentException.class, () -> TimePeriod.getTimeRangeInMillis("2H"));
	}
}
