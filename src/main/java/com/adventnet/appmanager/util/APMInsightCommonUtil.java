package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class APMInsightCommonUtil {

	/**
	 * The transaction table columns chosen on this server.
	 */
	public static File getMetricsFile() {
		return new File(System.getProperty("webnms.rootdir", "."), "working/apminsight/metrics.properties");
	}

	public static Properties readAPMInsightMetricsFromFile() throws IOException {
		if (!getMetricsFile().exists()) {
			return null;
		}
		Properties metrics = new Properties();
		try (InputStream in = new FileInputStream(getMetricsFile())) {
			metrics.load(in);
		}
		return metrics;
	}

	/**
	 * Stand-in: the admin server's push of its column settings to the managed servers is not part
	 * of this program; the request is logged.
	 */
	public static void syncAdminMetricsToMAS() {
		AMLog.info("APMInsightCommonUtil :: syncAdminMetricsToMAS : the column settings stay on the admin server");
	}

	public static String sanitizeFileName(String fileName) {
		return new File(fileName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
