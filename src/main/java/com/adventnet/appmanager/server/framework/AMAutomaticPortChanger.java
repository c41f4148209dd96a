package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.util.EnterpriseUtil;

public class AMAutomaticPortChanger {
	/** The HTTPS port agents are told to use (setting am.ssl.port). */
	public static String getServerAgentPort() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.ssl.port");
	}
}
