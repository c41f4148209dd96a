/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): one uploaded data file.
 */
package com.site24x7.plus.client.util;

public class DcInput {
	private final String fileName;
	private final long dcTime;
	private final String dcJson;

	public DcInput(String fileName, long dcTime, String dcJson) {
		this.fileName = fileName;
		this.dcTime = dcTime;
		this.dcJson = dcJson;
	}

	public String getFileName() {
		return fileName;
	}

	public long getDcTime() {
		return dcTime;
	}

	public String getDcJson() {
		return dcJson;
	}
}
