/*
 * Stand-in for the network-management platform's SeverityInfo (not served by any registry):
 * the names of the severity codes.
 */
package com.adventnet.nms.severity;

public class SeverityInfo {
	private static final SeverityInfo INSTANCE = new SeverityInfo();

	public static SeverityInfo getInstance() {
		return INSTANCE;
	}

	public String getName(int severity) {
		switch (severity) {
		case 1:
			return "Critical";
		case 2:
			return "Major";
		case 3:
			return "Minor";
		case 4:
			return "Warning";
		case 5:
			return "Clear";
		default:
			return "Info";
		}
	}
}
