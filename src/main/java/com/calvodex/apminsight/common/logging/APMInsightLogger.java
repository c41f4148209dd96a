/*
 * Hands out one shared java.util.logging logger named APMInsightClient.
 */
package com.calvodex.apminsight.common.logging;

import java.util.logging.Logger;

public class APMInsightLogger {
	private static final Logger CLIENT = Logger.getLogger("APMInsightClient");

	public static Logger getClientLogger() {
		return CLIENT;
	}
}
