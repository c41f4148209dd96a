/*
 * Two API error codes: each returns its constant name as the error code and an i18n key as the
 * message, which APMAPIException passes to FormatUtil.getString.
 */
package com.me.apm.common.api.response;

import com.me.apm.core.common.api.IAPMErrorCode;

import java.util.Map;

public enum APMAPIErrorCodesImpl implements IAPMErrorCode {
	INTERNAL_SERVER_ERROR("am.api.error.internal.server.error"),
	INTERNAL_DAO_ERROR("am.api.error.internal.dao.error");

	private final String i18nKey;

	APMAPIErrorCodesImpl(String i18nKey) {
		this.i18nKey = i18nKey;
	}

	@Override
	public String getI18nErrorMessage() {
		return i18nKey;
	}

	@Override
	public String getErrorCode() {
		return name();
	}

	@Override
	public Map<String, Object> getAdditionalInfo() {
		// Neither code carries extra info; the map is always null.
		return null;
	}
}
