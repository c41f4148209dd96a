/*
 * Maps a device type, case-insensitively, to its default screen resolution; null or an unknown
 * type gets the desktop one, "1366x768".
 */
package com.adventnet.appmanager.util;

import java.util.Map;

public class RBMConstants {
	private static final Map<String, String> RESOLUTIONS = Map.of("desktop", "1366x768", "tablet", "768x1024", "mobile", "375x667");

	public static Object getRbmResolution(String deviceType) {
		return RESOLUTIONS.getOrDefault(deviceType == null ? "desktop" : deviceType.toLowerCase(), RESOLUTIONS.get("desktop"));
	}
}
