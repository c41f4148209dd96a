package com.adventnet.appmanager.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class EnterpriseUtil {
	private static Properties serverProperties;

	public static synchronized Properties getAMServerProperties() {
		if (serverProperties == null) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("webnms.rootdir", ".") + "/conf/AMServer.properties")) {
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("conf/AMServer.properties cannot be read", e);
			}
			serverProperties = props;
		}
		return serverProperties;
	}

	public static boolean isAdminServer() {
		return Boolean.parseBoolean(getAMServerProperties().getProperty("am.adminserver", "false"));
	}

	public static boolean isAdminServer = isAdminServer();
}
