package com.adventnet.appmanager.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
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

	/**
	 * Size of the block of resource ids each managed server owns.
	 */
	public static final int RANGE = 10000000;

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
