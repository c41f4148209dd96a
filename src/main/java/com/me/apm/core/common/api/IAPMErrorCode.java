/*
 * Contract for API error codes: an i18n message key, a code string and extra details.
 */
package com.me.apm.core.common.api;

import java.util.Map;

public interface IAPMErrorCode {
	String getI18nErrorMessage();

	String getErrorCode();

	Map<String, Object> getAdditionalInfo();
}
