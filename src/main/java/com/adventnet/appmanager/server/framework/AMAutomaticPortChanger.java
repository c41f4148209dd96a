package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.util.EnterpriseUtil;

public class AMAutomaticPortChanger {

	public static boolean isSsoEnabled() {
		return Boolean.parseBoolean(EnterpriseUtil.getAMServerProperties().getProperty("am.sso.enabled", "false"));
	}
}
