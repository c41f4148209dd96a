package com.adventnet.appmanager.util;

public class MathUtil {

	public static double calculatePercentage(int part, int whole) {
		return part * 100.0 / whole;
	}

	/** Rounded down; a whole of 0 throws ArithmeticException. */
	public static int calculatePercentageInt(int part, int whole) {
		return part * 100 / whole;
	}
}
