package com.calvodex.apminsight.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

	public static boolean isEmptyString(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Joins the values with commas, each in single quotes when quoted is true.
	 */
	public static String getAsCSV(Object[] values, boolean quoted) {
		return Arrays.stream(values).map(v -> quoted ? "'" + v + "'" : String.valueOf(v)).collect(Collectors.joining(","));
	}
}
