/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the upgrade answered to an agent: the files' URL and their checksums.
 */
package com.site24x7.plus.util.dto;

import java.util.Map;

public class AgentUpgradeObject {
	private final String url;
	private final Map<String, String> checksums;

	public AgentUpgradeObject(String url, Map<String, String> checksums) {
		this.url = url;
		this.checksums = checksums;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getChecksums() {
		return checksums;
	}
}
