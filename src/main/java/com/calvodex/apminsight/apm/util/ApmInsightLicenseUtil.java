package com.calvodex.apminsight.apm.util;

import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.server.dao.InstanceType;

import java.util.Arrays;

/**
 * Answers from the product licence. This install holds no licence, so no agent add-on is
 * licensed and the instance count is never reached.
 */
public class ApmInsightLicenseUtil {
	private static final ApmInsightLicenseUtil INSTANCE = new ApmInsightLicenseUtil();

	public static ApmInsightLicenseUtil getInstance() {
		return INSTANCE;
	}

	public ResponseCode isLicenseOK(String agentType, boolean isConditionToBeChecked) {
		if (Arrays.stream(InstanceType.values()).noneMatch(type -> type.name().equals(agentType))) {
			return ResponseCode.INVALID_AGENT;
		}
		return ResponseCode.ADDON_NOT_LICENSED;
	}
}
