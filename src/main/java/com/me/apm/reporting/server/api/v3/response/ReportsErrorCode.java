/*
 * Error codes of the report APIs. Each uses its name as the code and "am.reports.api.code." plus
 * the lower-cased name as its message key, e.g. REPORT_NOT_FOUND gives
 * am.reports.api.code.report_not_found.
 */
package com.me.apm.reporting.server.api.v3.response;

import com.me.apm.core.common.api.IAPMErrorCode;

import java.util.LinkedHashMap;
import java.util.Map;

public enum ReportsErrorCode implements IAPMErrorCode {
	REPORTS_INVALID_CATEGORY,
	REPORTS_INVALID_PARAMS,
	REPORTS_FETCH_FAILED,
	REPORT_NOT_FOUND;

	/**
	 * There is one map per constant, so setInfo entries stay for every later use of that code.
	 */
	private Map<String, Object> additionalInfo = new LinkedHashMap<String, Object>();

	@Override
	public String getI18nErrorMessage() {
		return "am.reports.api.code." + name().toLowerCase();
	}

	@Override
	public String getErrorCode() {
		return name();
	}

	@Override
	public Map<String, Object> getAdditionalInfo() {
		return additionalInfo;
	}

	public ReportsErrorCode setInfo(String key, Object data) {
		additionalInfo.put(key, data);
		return this;
	}
}
