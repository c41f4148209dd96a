/*
 * Checked reports exception carrying a ReportsErrorCode, whose name is also the message;
 * logException writes the name and the code's additional info at info level.
 */
package com.me.apm.reporting.client.api.v3.reports;

import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.reporting.server.api.v3.response.ReportsErrorCode;

public class ReportsException extends Exception {
	private final ReportsErrorCode errorCode;

	public ReportsException(ReportsErrorCode errorCode) {
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	public ReportsErrorCode getErrorCode() {
		return errorCode;
	}

	public void logException() {
		AMLog.info("ReportsException :: " + errorCode.name() + " " + errorCode.getAdditionalInfo());
	}
}
