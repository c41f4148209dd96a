/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the data files of one upload.
 */
package com.site24x7.plus.client.util.dto;

import com.site24x7.plus.client.util.DcInput;

import java.util.List;

public class FcInput {
	private final List<DcInput> dcData;

	public FcInput(List<DcInput> dcData) {
		this.dcData = dcData;
	}

	public List<DcInput> getDcData() {
		return dcData;
	}
}
