/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): why an agent request is refused.
 */
package com.site24x7.plus.server.util.enums;

public enum S247ErrorCodes {
	INVALID_USER,
	INVALID_SESSIONKEY,
	INVALID_MONITOR,
	SUSPENDED_MONITOR
}
