/*
 * Reads the SSO flag and server agent port settings from the server properties on each call.
 */
package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.util.EnterpriseUtil;

public class AMAutomaticPortChanger {

	public static boolean isSsoEnabled() {
		return Boolean.parseBoolean(EnterpriseUtil.getAMServerProperties().getProperty("am.sso.enabled", "false"));
	}

	public static boolean isDisableServerAgentPort() {
		// Disabled exactly when am.serveragent.port is absent.
		return EnterpriseUtil.getAMServerProperties().getProperty("am.serveragent.port") == null;
	}

	public static String getServerAgentPort() {
		// Falls back to am.ssl.port, and to null if that is unset too.
		return EnterpriseUtil.getAMServerProperties().getProperty("am.serveragent.port", EnterpriseUtil.getAMServerProperties().getProperty("am.ssl.port"));
	}
}
