/*
 * Gives each user group's action names, and the REST link template of each action, as JSON. Every
 * name in ACTIONS has a template in ACTION_LINKS, and its {appOrIns} and {resourceId} placeholders
 * are left for the caller to fill.
 */
package com.calvodex.apminsight.client.struts.actionhelpers;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The actions of the APM Insight menus, their links, and the actions each group of users gets.
 */
public class ActionsMenuHelper {
	private static final Map<String, String> ACTION_LINKS = Map.of(
			"manage", "/api/v3/apminsight/{appOrIns}/{resourceId}/manage",
			"unmanage", "/api/v3/apminsight/{appOrIns}/{resourceId}/unmanage",
			"delete", "/api/v3/apminsight/{appOrIns}/{resourceId}",
			"dismissAlert", "/api/v3/apminsight/{appOrIns}/{resourceId}/agent/dismiss-alert");

	/**
	 * The group keys are the names getActions accepts; user-actions maps to an empty array.
	 */
	private static final Map<String, String[]> ACTIONS = Map.of(
			"user-actions", new String[0],
			"operator-actions", new String[]{"manage", "unmanage"},
			"delegated-admin-actions", new String[]{"manage", "unmanage", "delete"},
			"application-actions", new String[]{"manage", "unmanage", "delete"},
			"instance-actions", new String[]{"manage", "unmanage", "delete", "dismissAlert"});

	public static JSONObject getActionLinks() {
		// Copies the immutable map into a fresh JSONObject on each call.
		return new JSONObject(ACTION_LINKS);
	}

	public static JSONArray getActions(String group) {
		JSONArray actions = new JSONArray();
		// An unknown group makes ACTIONS.get return null, and the loop throws
		// NullPointerException.
		for (String name : ACTIONS.get(group)) {
			JSONObject action = new JSONObject();
			// operator-actions yields [{"action":"manage"},{"action":"unmanage"}].
			action.put("action", name);
			actions.add(action);
		}
		return actions;
	}

	public static JSONArray getApplicationActions() {
		return getActions("application-actions");
	}

	public static JSONArray getInstanceActions() {
		return getActions("instance-actions");
	}
}
