/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the metric groups an agent collects.
 */
package com.site24x7.plus.server.util.enums;

public enum ServerMetrics {
	CPU,
	MEMORY,
	DISK
}
