package com.adventnet.appmanager.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

	/** Size of the resource-id range of each managed server; ids below it are the admin's own. */
	public static final long RANGE = 10000000L;

	public static boolean isResourceRunningInAdmin(String resourceId) {
		return Long.parseLong(resourceId) < RANGE;
	}

	public static long[] getResourceIDRangeForMAS(int masId) {
		return new long[] { masId * RANGE, (masId + 1) * RANGE - 1 };
	}

	public static String getAllotedRange(String resourceId) {
		return String.valueOf(Long.parseLong(resourceId) / RANGE);
	}

	/** Range key to display name of the managed servers; this install manages none. */
	public static Map<String, String> getAllManagedServerDisplayName() {
		return new HashMap<>();
	}

	public static HashMap<Long, String> getProbeServerStatus(ArrayList<Long> probeIds) {
		return new HashMap<>();
	}

	public static String getMangagedServerDisplayName(String probeId) {
		return getAllManagedServerDisplayName().getOrDefault(probeId, probeId);
	}
}
