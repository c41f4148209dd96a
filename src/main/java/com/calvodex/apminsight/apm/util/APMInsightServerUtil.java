/*
 * Static helpers for the APM Insight pages. They build the address agents report to, read an
 * instance's environment JSON and the saved home preference, list distributed servers and resource
 * display names, map application ids to instance ids, and keep the transaction-table column
 * choices in a properties file. Database reads go through APMInsightDBUtil.getRows, whose rows are
 * Object arrays indexed in select order. processMetrics starts from the saved file, so a column
 * the request leaves out keeps its earlier value.
 */
package com.calvodex.apminsight.apm.util;

import com.adventnet.appmanager.util.APMInsightCommonUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.calvodex.apminsight.apm.addmonitor.APMInsightAddMonitorUtil;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class APMInsightServerUtil {
	/**
	 * Each name here is both a request parameter and a property key, and getApmInsightMetrics and
	 * processMetrics both loop over it, so a name added here defaults to shown and becomes
	 * settable.
	 */
	private static final String[] METRICS = {"apdex", "responsetime", "throughput", "errors", "errorrate"};
	/**
	 * The order matters: it builds the select list, and getDistributedAPMInsightServers pairs
	 * row[i] with SERVER_COLUMNS[i].
	 */
	private static final String[] SERVER_COLUMNS = {"SERVERID", "SERVERNAME", "DISPLAYNAME", "HOST", "SSLPORT", "SERVERSTATUS", "STATE"};

	/**
	 * The address agents reach this server at: http://host:webport, the host defaulting to am.host.name.
	 */
	public static String getAPMHostDetails(String hostName) {
		Properties props = EnterpriseUtil.getAMServerProperties();
		return "http://" + (StringUtils.isEmptyString(hostName) ? props.getProperty("am.host.name") : hostName) + ":" + props.getProperty("am.webserver.port");
	}

	public static boolean isAgentFileExists(String agentType) {
		// True when getFileStatus gives a non-empty result for the agent type.
		return !APMInsightAddMonitorUtil.getFileStatus(agentType).isEmpty();
	}

	/**
	 * The environment the instance's agent reported (JSON in apm_instances.ENVIRONMENT).
	 */
	public static JSONObject getEnvironmentalVariables(Long resourceId) throws Exception {
		// get(0) throws when no instance row exists, and a null ENVIRONMENT throws at toString.
		Object environment = APMInsightDBUtil.getRows("select ENVIRONMENT from apm_instances where RESOURCEID=?", resourceId).get(0)[0];
		return (JSONObject) new JSONParser().parse(environment.toString());
	}

	public static Object getUserPreference() {
		try {
			// Any failure, such as a missing value or a parse error, yields the default
			// {"groupTypeView":"instances"}.
			return new JSONParser().parse(DBUtil.getGlobalConfigValue("am.apminsight.home.user-pref"));
		} catch (Exception e) {
			JSONObject preference = new JSONObject();
			preference.put("groupTypeView", "instances");
			return preference;
		}
	}

	/**
	 * The managed servers of an admin server (AM_DISTRIBUTED_SERVERS), each a map of strings; none elsewhere.
	 */
	public static List getDistributedAPMInsightServers() throws Exception {
		List<Map<String, String>> servers = new ArrayList<>();
		if (EnterpriseUtil.isAdminServer()) {
			// Servers that are not the admin server get an empty list.
			for (Object[] row : APMInsightDBUtil.getRows("select " + String.join(",", SERVER_COLUMNS) + " from AM_DISTRIBUTED_SERVERS order by SERVERID")) {
				Map<String, String> server = new HashMap<>();
				for (int i = 0; i < row.length; i++) {
					// Null columns stay null rather than becoming the text "null".
					server.put(SERVER_COLUMNS[i], row[i] == null ? null : row[i].toString());
				}
				servers.add(server);
			}
		}
		return servers;
	}

	public static Object getAPMiDisplayNames() throws Exception {
		Map<String, String> names = new HashMap<>();
		for (Object[] row : APMInsightDBUtil.getRows("select RESOURCEID, DISPLAYNAME from AM_ManagedObject where TYPE in (?, ?)", ResourceType.APPLICATION.getName(), ResourceType.INSTANCE.getName())) {
			// Applications and instances share one map keyed by the resource id as text.
			names.put(row[0].toString(), (String) row[1]);
		}
		return names;
	}

	/**
	 * The instance ids of the applications among the given resource ids, as CSV.
	 */
	public static String getInsIdsForAppFromResources(String resourceIdsCsv) {
		try {
			// Blank entries are dropped, so "5, ,7," gives [5, 7]; a non-number throws and the
			// catch returns "".
			Long[] ids = Arrays.stream(resourceIdsCsv.split(",")).filter(id -> !id.isBlank()).map(id -> Long.valueOf(id.trim())).toArray(Long[]::new);
			// The (Object) cast keeps the Long[] as one parameter, which getRows binds as a bigint
			// array for ANY; otherwise varargs would spread it. The result looks like "11,12" in
			// no fixed order, or "" when there are no instances.
			return APMInsightDBUtil.getRows("select RESOURCEID from apm_instances where APPLICATIONID = ANY(?)", (Object) ids).stream().map(row -> row[0].toString()).collect(Collectors.joining(","));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The default columns of the transaction tables: all shown.
	 */
	public static Properties getApmInsightMetrics() {
		Properties metrics = new Properties();
		for (String metric : METRICS) {
			metrics.setProperty(metric, "true");
		}
		return metrics;
	}

	/**
	 * Saves the column choices the request names (metric=true|false) over the saved ones.
	 */
	public static void processMetrics(HttpServletRequest request) throws Exception {
		Properties metrics = APMInsightCommonUtil.readAPMInsightMetricsFromFile();
		// When the file read yields null, every column starts as shown.
		metrics = metrics == null ? getApmInsightMetrics() : metrics;
		for (String metric : METRICS) {
			if (request.getParameter(metric) != null) {
				// Only parameters present change a column; anything other than "true" (ignoring
				// case), such as "yes", stores false.
				metrics.setProperty(metric, String.valueOf(Boolean.parseBoolean(request.getParameter(metric))));
			}
		}
		// Creates the folder so the stream can open on a first save; the mkdirs result is not
		// checked.
		APMInsightCommonUtil.getMetricsFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(APMInsightCommonUtil.getMetricsFile())) {
			// The whole file is rewritten with every key.
			metrics.store(out, null);
		}
	}

	public static String wrapDoubleQuotes(String value) {
		// The value goes in as is: abc becomes "abc", and null becomes "null" in quotes.
		return "\"" + value + "\"";
	}
}
