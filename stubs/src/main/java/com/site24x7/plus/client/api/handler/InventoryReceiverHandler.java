/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the handler of a host's inventory.
 */
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.InventoryInput;

import org.json.JSONObject;

public abstract class InventoryReceiverHandler extends AgentRequestHandler {
	protected InventoryInput inventoryInput;

	public abstract void processInventoryData();

	public abstract void logJSONDataForDebugging(JSONObject data);
}
