/*
 * Discovery API error codes, here a single one for a failed PDF generation: it gives its i18n
 * message key, its constant name as the code string, and no extra details (null).
 */
package com.me.apm.discovery.api.v3.response;

import com.me.apm.core.common.api.IAPMErrorCode;

import java.util.Map;

public enum DiscoveryErrorCodesImpl implements IAPMErrorCode {
	PDF_GENERATION_FAILED("am.api.error.pdf.generation.failed");

	private final String i18nKey;

	DiscoveryErrorCodesImpl(String i18nKey) {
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
		return null;
	}
}
