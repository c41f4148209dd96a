package com.calvodex.apminsight.common.response;

import com.adventnet.appmanager.util.FormatUtil;

/**
 * Answers of the APM Insight licence checks; each carries the i18n key of its message.
 */
public enum ResponseCode {
	LICENSE_OK("apminsight.license.ok"),
	LICENSE_INSTANCES_EXCEEDED("apminsight.license.instances.exceeded"),
	ADDON_NOT_LICENSED("apminsight.license.addon.notlicensed"),
	INVALID_AGENT("apminsight.license.invalid.agent");

	private final String messageKey;

	ResponseCode(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getResponseMessage() {
		return FormatUtil.getString(messageKey);
	}
}
