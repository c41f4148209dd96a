/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): a refused agent request.
 */
package com.site24x7.plus.server.util;

import com.site24x7.plus.server.util.enums.S247ErrorCodes;

public class S247Exception extends RuntimeException {
	private final S247ErrorCodes errorCode;

	public S247Exception(S247ErrorCodes errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public S247ErrorCodes getErrorCode() {
		return errorCode;
	}
}
