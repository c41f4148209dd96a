package com.me.apm.common.api.constants;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

/**
 * Named periods up to now. LAST_* periods end now; TODAY and THIS_WEEK run from the start of the day or
 * week (Monday) to now; YESTERDAY and LAST_WEEK are whole days.
 */
public enum TimePeriod {
	LAST_5_MINUTES("5M", Duration.ofMinutes(5)),
	LAST_10_MINUTES("10M", Duration.ofMinutes(10)),
	LAST_15_MINUTES("15M", Duration.ofMinutes(15)),
	LAST_30_MINUTES("30M", Duration.ofMinutes(30)),
	LAST_1_HOUR("1H", Duration.ofHours(1)),
	LAST_3_HOURS("3H", Duration.ofHours(3)),
	LAST_6_HOURS("6H", Duration.ofHours(6)),
	LAST_12_HOURS("12H", Duration.ofHours(12)),
	LAST_24_HOURS("24H", Duration.ofHours(24)),
	LAST_7_DAYS("7D", Duration.ofDays(7)),
	TODAY("TODAY", null),
	YESTERDAY("YESTERDAY", null),
	THIS_WEEK("THIS_WEEK", null),
	LAST_WEEK("LAST_WEEK", null);

	private final String code;
	private final Duration span;

	TimePeriod(String code, Duration span) {
		this.code = code;
		this.span = span;
	}

	public String getCode() {
		return code;
	}

	/** @return {start, end} in epoch milliseconds; an unknown code throws IllegalArgumentException */
	public static long[] getTimeRangeInMillis(String code) {
		long now = System.currentTimeMillis();
		ZonedDateTime today = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
		ZonedDateTime week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		for (TimePeriod period : values()) {
			if (period.code.equals(code)) {
				switch (period) {
				case TODAY:
					return new long[] { today.toInstant().toEpochMilli(), now };
				case YESTERDAY:
					return new long[] { today.minusDays(1).toInstant().toEpochMilli(), today.toInstant().toEpochMilli() - 1 };
				case THIS_WEEK:
					return new long[] { week.toInstant().toEpochMilli(), now };
				case LAST_WEEK:
					return new long[] { week.minusWeeks(1).toInstant().toEpochMilli(), week.toInstant().toEpochMilli() - 1 };
				default:
					return new long[] { now - period.span.toMillis(), now };
				}
			}
		}
		throw new IllegalArgumentException("Unknown time period: " + code);
	}
}
