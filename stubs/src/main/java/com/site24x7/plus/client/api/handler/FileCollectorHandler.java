/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of uploaded data files.
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.FcInput;

import net.sf.json.JSONArray;

public abstract class FileCollectorHandler extends AgentRequestHandler {
	protected FcInput fcInput;

	public abstract void parse();

	protected abstract JSONArray getConsolidatedWMSRequests();

	protected abstract String getZipKey();
}
