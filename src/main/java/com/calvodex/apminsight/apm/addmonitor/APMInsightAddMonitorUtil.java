/*
 * Builds the agent install script for an add-monitor request and writes it to
 * resources/insight-script-files. checkAndProccedScriptCreation checks the agent type and host,
 * lists the agent files with getFileStatus, and emits a PowerShell or sh script that posts a start
 * to the status servlet, downloads each file, then posts an end. Only the generated file name is
 * returned.
 */
package com.calvodex.apminsight.apm.addmonitor;

import com.calvodex.apminsight.apm.util.APMInsightServerUtil;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.dto.APMInsightAddMonitorDTO;
import com.calvodex.apminsight.server.dao.InstanceType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the install scripts of the add-monitor wizard. A script reports its start and end to the
 * add-monitor status servlet and downloads the agent files served from
 * resources/apminsight/agents/<agent type>/ of the product home.
 */
public class APMInsightAddMonitorUtil {
	public static final String STATUS_SERVLET_PATH = "/servlet/APMInsightMoAddStatusServlet";

	/**
	 * Resolves paths under resources/ of the webnms.rootdir folder, or of the current folder when
	 * that property is unset.
	 */
	private static File getFolder(String path) {
		return new File(System.getProperty("webnms.rootdir", "."), "resources/" + path);
	}

	/**
	 * The agent files at hand for the type; none when they still have to be put there.
	 */
	public static List<String> getFileStatus(String agentType) {
		// Only word characters are allowed, so the type is one folder name and cannot hold a path
		// separator or '..'; a missing folder lists as null.
		String[] files = agentType.matches("\\w+") ? getFolder("apminsight/agents/" + agentType.toLowerCase()).list() : null;
		if (files == null) {
			return Collections.emptyList();
		}
		// Sorted so the script downloads the files in name order.
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	public static Map<String, String> checkAndProccedScriptCreation(APMInsightAddMonitorDTO config) throws IOException {
		// An unknown agent type throws IllegalArgumentException; a known one is normalized to its
		// constant name.
		String agentType = InstanceType.valueOf(config.getAgentType()).name();
		String host = (String) config.getConfiguration().get("apmHost");
		if (!StringUtils.isEmptyString(host)) {
			// Resolving the host fails early with UnknownHostException, before anything is
			// written.
			InetAddress.getByName(host);
		}
		List<String> files = getFileStatus(agentType);
		if (files.isEmpty()) {
			// With no agent files no script is written.
			throw new FileNotFoundException("No " + agentType + " agent file in " + getFolder("apminsight/agents/" + agentType.toLowerCase()));
		}
		// Case-sensitive: only a lowercase "windows" in the OS string selects PowerShell with CRLF
		// line ends.
		boolean windows = config.getOperatingSystem().contains("windows");
		String url = APMInsightServerUtil.getAPMHostDetails(host);
		// String.valueOf turns a missing name or port into the text "null".
		String status = "agentType=" + agentType + "&applicationame=" + URLEncoder.encode(String.valueOf(config.getApplicationName()), StandardCharsets.UTF_8)
				+ "&applicationport=" + URLEncoder.encode(String.valueOf(config.getApplicationPort()), StandardCharsets.UTF_8);
		// The license key comes in as the PowerShell licensekey parameter or as the first argument
		// of the sh script.
		StringBuilder script = new StringBuilder(windows ? "param([string]$licensekey)\r\n$url = \"" : "#!/bin/sh\nURL=\"").append(url).append(windows ? "\"\r\n" : "\"\n");
		// The script exits with code 1 unless the start reply contains "success", so no files are
		// downloaded when the servlet refuses.
		script.append(windows ? "$reply = Invoke-RestMethod -Method Post -Uri \"$url" + STATUS_SERVLET_PATH + "\" -Body \"license.key=$licensekey&" + status + "&requestType=start\"\r\nWrite-Host $reply\r\nif (\"$reply\" -notmatch \"success\") { exit 1 }\r\n"
				: "REPLY=$(curl -s -d \"license.key=$1&" + status + "&requestType=start\" \"$URL" + STATUS_SERVLET_PATH + "\")\necho \"$REPLY\"\ncase \"$REPLY\" in *success*) ;; *) exit 1 ;; esac\n");
		for (String file : files) {
			String fileUrl = "/resources/apminsight/agents/" + agentType.toLowerCase() + "/" + file;
			// Each file is fetched from the product's /resources URL into the current folder under
			// its own name.
			script.append(windows ? "Invoke-WebRequest -Uri \"$url" + fileUrl + "\" -OutFile \"" + file + "\"\r\n" : "curl -s -O \"$URL" + fileUrl + "\"\n");
		}
		// The reply to the end report is not checked.
		script.append(windows ? "Invoke-RestMethod -Method Post -Uri \"$url" + STATUS_SERVLET_PATH + "\" -Body \"license.key=$licensekey&" + status + "&requestType=end\"\r\n"
				: "curl -s -d \"license.key=$1&" + status + "&requestType=end\" \"$URL" + STATUS_SERVLET_PATH + "\"\n");
		// The millisecond timestamp separates scripts made at different moments, e.g.
		// apminsight_java_<millis>.sh for a JAVA agent outside Windows.
		String outputFileName = "apminsight_" + agentType.toLowerCase() + "_" + System.currentTimeMillis() + (windows ? ".ps1" : ".sh");
		File scriptFile = new File(getFolder("insight-script-files"), outputFileName);
		scriptFile.getParentFile().mkdirs();
		// Files.writeString writes UTF-8 and replaces any file of that name.
		Files.writeString(scriptFile.toPath(), script);
		Map<String, String> result = new HashMap<>();
		result.put("outputFileName", outputFileName);
		return result;
	}
}
