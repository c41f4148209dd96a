package com.adventnet.appmanager.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import com.calvodex.apminsight.apm.util.APMInsightServerUtil;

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

	public static boolean isManagedServer() {
		return Boolean.parseBoolean(getAMServerProperties().getProperty("am.managedserver", "false"));
	}

	/**
	 * Records an update for replay on the admin server's copy of the data.
	 */
	public static void addUpdateQueryToFile(String sql, String[] values, String[] types) throws IOException {
		File file = new File(System.getProperty("webnms.rootdir", "."), "working/sync/updatequeries.txt");
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file, true)) {
			out.write(sql + "\t" + String.join(",", values) + "\t" + String.join(",", types) + "\n");
		}
	}

	public static List getListOfManagedServerInfo() throws Exception {
		return APMInsightServerUtil.getDistributedAPMInsightServers();
	}
}
