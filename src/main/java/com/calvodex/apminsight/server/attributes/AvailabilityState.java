/*
 * Availability of an application or instance, or UNKNOWN when undetermined.
 */
package com.calvodex.apminsight.server.attributes;

public enum AvailabilityState {
	AVAILABLE,
	NOTAVAILABLE,
	UNKNOWN
}
