/*
 * Checked exception carrying an HTTP status and an error code with its message; the two shorter
 * constructors delegate to the three-argument one, which runs the message through
 * FormatUtil.getString.
 */
package com.me.apm.common.api.utils;

import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.core.common.api.IAPMErrorCode;

import javax.ws.rs.core.Response;

public class APMAPIException extends Exception {
	private final Response.Status httpStatus;
	private final String errorCode;

	public APMAPIException(Response.Status httpStatus, IAPMErrorCode errorCode) {
		// The text resolved here is passed through FormatUtil.getString again by the
		// three-argument constructor.
		this(httpStatus, errorCode.getErrorCode(), FormatUtil.getString(errorCode.getI18nErrorMessage()));
	}

	/**
	 * Without a status, the error is a 400 Bad Request.
	 */
	public APMAPIException(String errorCode, String message) {
		this(Response.Status.BAD_REQUEST, errorCode, message);
	}

	public APMAPIException(Response.Status httpStatus, String errorCode, String message) {
		super(FormatUtil.getString(message));
		this.httpStatus = httpStatus;
		this.errorCode = errorCode;
	}

	public Response.Status getHttpStatus() {
		return httpStatus;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
