package com.calvodex.apminsight.apm.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APMInsightAPMConstants {

	public static final String[] BASIC_AGENT_TYPES = {"JAVA", "DOTNET", "RUBY", "NODEJS", "PHP", "PYTHON"};

	/**
	 * Add-monitor hand-off: the status servlet records "name:port" per agent type when an install
	 * script starts and ends, the add-monitor status poll reads them. Synchronized HashMaps, so a
	 * null agent type can be looked up.
	 */
	public static final Map<String, List<String>> ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_START = Collections.synchronizedMap(new HashMap<>());

	public static final Map<String, List<String>> ADDMONITOR_SCRIPT_EXEC_CACHE_MAP_END = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Agent type to {"name:port": instance id} of the instances added by a new agent.
	 */
	public static final Map<String, Map<String, String>> ADDMONITOR_MONITOR_ADD_CACHE_MAP = Collections.synchronizedMap(new HashMap<>());
}
