package com.adventnet.appmanager.serveragent.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.serveragent.model.ActionDetailsPojo;
import com.adventnet.appmanager.serveragent.model.AgentInfo;
import com.adventnet.appmanager.serveragent.model.MonitorHostInfo;
import com.adventnet.appmanager.util.DBUtil;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent rows (AM_SERVER_AGENT_INFO), the actions queued for agents (AM_SERVER_AGENT_ACTIONS), the
 * raw data files (AM_SERVER_AGENT_RAWDATA) and the upload log (AM_SERVER_AGENT_FC_REQUESTS).
 * Agent status: 1 communicating, 2 agent service down, 3 server down, 4 unmanaged.
 */
public class ServerAgentUtil {

	public static final long AGENT_DUMMY_USERID = 1L;

	/** Windows OS names to host monitor types; the first pattern found wins. */
	public static final Map<Pattern, String> OS_TYPE_MAP = new LinkedHashMap<>();

	static {
		OS_TYPE_MAP.put(Pattern.compile("2022"), "Windows 2022");
		OS_TYPE_MAP.put(Pattern.compile("2019"), "Windows 2019");
		OS_TYPE_MAP.put(Pattern.compile("2016"), "Windows 2016");
		OS_TYPE_MAP.put(Pattern.compile("Windows"), "WindowsNT");
	}

	private static final String AGENT_COLUMNS = "SELECT AGENTKEY, HOSTNAME, IPADDRESS, RESOURCE_TYPE, LASTUPDATEDTIME, VERSION, SESSIONKEY, SECRETKEY FROM AM_SERVER_AGENT_INFO WHERE ";

	public static AgentInfo getAgentInfo(long agentKey) {
		return getAgentInfo(agentKey, true, null);
	}

	/** The agent row by its key, or by its session key when the key is 0; null when there is none. */
	public static AgentInfo getAgentInfo(long agentKey, boolean withKeys, String sessionKey) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(AGENT_COLUMNS + (agentKey > 0 ? "AGENTKEY = ?" : "SESSIONKEY = ?"));
			ps.setObject(1, agentKey > 0 ? agentKey : sessionKey);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			AgentInfo agent = new AgentInfo();
			agent.setAgentKey(rs.getLong("AGENTKEY"));
			agent.setHostName(rs.getString("HOSTNAME"));
			agent.setIpaddress(rs.getString("IPADDRESS"));
			agent.setResourceType(rs.getString("RESOURCE_TYPE"));
			agent.setLastUpdatedTime(rs.getLong("LASTUPDATEDTIME"));
			agent.setVersion(rs.getString("VERSION"));
			if (withKeys) {
				agent.setSessionKey(rs.getString("SESSIONKEY"));
				agent.setSecretKey(rs.getString("SECRETKEY"));
			}
			return agent;
		} catch (Exception e) {
			AMLog.serverAgentErr("ServerAgentUtil :: getAgentInfo : " + agentKey, e);
			return null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	/** Stores the agent with new session and secret keys, or refreshes the row the host already has. */
	public static void addAgentInfo(AgentInfo agent) {
		update("INSERT INTO AM_SERVER_AGENT_INFO (AGENTKEY, HOSTNAME, IPADDRESS, RESOURCE_TYPE, LASTUPDATEDTIME, VERSION, STATUS, SESSIONKEY, SECRETKEY) VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?) "
				+ "ON CONFLICT (AGENTKEY) DO UPDATE SET HOSTNAME = EXCLUDED.HOSTNAME, IPADDRESS = EXCLUDED.IPADDRESS, RESOURCE_TYPE = EXCLUDED.RESOURCE_TYPE, LASTUPDATEDTIME = EXCLUDED.LASTUPDATEDTIME, VERSION = EXCLUDED.VERSION, STATUS = 1",
				agent.getAgentKey(), agent.getHostName(), agent.getIpaddress(), agent.getResourceType(), agent.getLastUpdatedTime(), agent.getVersion(), newKey(), newKey());
	}

	private static String newKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static void updateLastCommunicationTimeForAgent(long agentKey, String version, int status) {
		updateLastCommunicationTimeForAgent(agentKey, version, status, null);
	}

	public static void updateLastCommunicationTimeForAgent(long agentKey, String version, int status, String installPath) {
		update("UPDATE AM_SERVER_AGENT_INFO SET LASTUPDATEDTIME = ?, STATUS = ?, VERSION = COALESCE(?, VERSION), INSTALLATION_PATH = COALESCE(?, INSTALLATION_PATH) WHERE AGENTKEY = ?",
				System.currentTimeMillis(), status, version, installPath, agentKey);
	}

	public static boolean isAgent(String resourceId) {
		return exists("SELECT 1 FROM AM_HOSTINFO WHERE RESOURCEID = ? AND ISAGENT = 1", Long.parseLong(resourceId));
	}

	/** The host monitor with this host name or IP address, or null. */
	public static Long isMonitorAdded(String hostName, String ipAddress) {
		List<String> ids = DBUtil.valuesOf("SELECT mo.RESOURCEID FROM AM_ManagedObject mo JOIN AM_HOSTINFO h ON h.RESOURCEID = mo.RESOURCEID WHERE mo.RESOURCENAME = ? OR h.IPADDRESS = ? ORDER BY mo.RESOURCEID", hostName, ipAddress);
		return ids.isEmpty() ? null : Long.valueOf(ids.get(0));
	}

	/** Turns an agentless host monitor into an agent monitor of the given type. */
	public static boolean updateExistingUnknownMonitorToAgent(long resourceId, String type) {
		return update("UPDATE AM_HOSTINFO SET ISAGENT = 1 WHERE RESOURCEID = ?", resourceId) > 0
				&& update("UPDATE AM_ManagedObject SET TYPE = ? WHERE RESOURCEID = ?", type, resourceId) > 0;
	}

	public static MonitorHostInfo getMonitorInfo(long resourceId) {
		MonitorHostInfo info = new MonitorHostInfo();
		info.setResourceId(resourceId);
		info.setResourceType(DBUtil.getResourceType(String.valueOf(resourceId)));
		info.setResourceName(DBUtil.getResourceNameandType(resourceId).getProperty("targetAddress"));
		return info;
	}

	/** Poll interval in seconds. */
	public static int getPollInterval(long resourceId) {
		return 300;
	}

	/** Standby servers, comma separated in global config AMServerAgentFailoverHosts. */
	public static List<String> getFailoverHosts() {
		String hosts = DBUtil.getGlobalConfigValue("AMServerAgentFailoverHosts");
		return hosts == null || hosts.isBlank() ? new ArrayList<>() : Arrays.asList(hosts.trim().split("\\s*,\\s*"));
	}

	/** Queues the action unless the same action is already pending for the resource. */
	public void triggerAgentActions(ActionDetailsPojo action) {
		String type = action.getAction().getRequestType();
		update("INSERT INTO AM_SERVER_AGENT_ACTIONS (RESOURCEID, ACTIONTYPE, CREATEDTIME) SELECT ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM AM_SERVER_AGENT_ACTIONS WHERE RESOURCEID = ? AND ACTIONTYPE = ? AND RESPONSETIME = 0)",
				action.getResourceId(), type, System.currentTimeMillis(), action.getResourceId(), type);
	}

	/** True while an action of this type is pending (not answered) for the resource. */
	public static boolean checkSpecificActionStatus(String actionType, long resourceId) {
		return exists("SELECT 1 FROM AM_SERVER_AGENT_ACTIONS WHERE RESOURCEID = ? AND ACTIONTYPE = ? AND RESPONSETIME = 0", resourceId, actionType);
	}

	public static void deleteActionBasedOnType(ActionDetailsPojo action, ServerAgentWMSActions actionType) {
		update("DELETE FROM AM_SERVER_AGENT_ACTIONS WHERE RESOURCEID = ? AND ACTIONTYPE = ?", action.getResourceId(), actionType.getRequestType());
	}

	public static void updateAgentResponseForSpecificAction(long resourceId, List<String> actionTypes, long time) {
		for (String type : actionTypes) {
			update("UPDATE AM_SERVER_AGENT_ACTIONS SET RESPONSETIME = ? WHERE RESOURCEID = ? AND ACTIONTYPE = ? AND RESPONSETIME = 0", time, resourceId, type);
		}
	}

	/**
	 * The pending actions after request id fromRequestId as a JSON array of {requestId, requestType},
	 * marked answered as they are sent; null when there are none. An upgrade goes out only with its
	 * files (getAgentUpgradeReq), so it is left pending here.
	 */
	public static String processAgentPendingActions(long resourceId, int fromRequestId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("UPDATE AM_SERVER_AGENT_ACTIONS SET RESPONSETIME = ? WHERE RESOURCEID = ? AND RESPONSETIME = 0 AND REQUESTID > ? AND ACTIONTYPE <> ? RETURNING REQUESTID, ACTIONTYPE");
			ps.setLong(1, System.currentTimeMillis());
			ps.setLong(2, resourceId);
			ps.setInt(3, fromRequestId);
			ps.setString(4, ServerAgentWMSActions.AGENT_UPGRADE.getRequestType());
			rs = ps.executeQuery();
			JSONArray actions = new JSONArray();
			while (rs.next()) {
				actions.put(new JSONObject().put("requestId", rs.getInt(1)).put("requestType", rs.getString(2)));
			}
			return actions.isEmpty() ? null : actions.toString();
		} catch (Exception e) {
			AMLog.serverAgentErr("ServerAgentUtil :: processAgentPendingActions : " + resourceId, e);
			return null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	/** Stores one data file of the agent; "SUCCESS" or the error text. */
	public static String insertAgentRawData(String dcJson, long resourceId, long collectionTime) {
		try {
			AMConnectionPool.executeUpdate("INSERT INTO AM_SERVER_AGENT_RAWDATA (RESOURCEID, COLLECTIONTIME, JSON_DATA) VALUES (?, ?, ?) ON CONFLICT (RESOURCEID, COLLECTIONTIME) DO UPDATE SET JSON_DATA = EXCLUDED.JSON_DATA, PROCESSED = 0",
					resourceId, collectionTime, dcJson);
			return "SUCCESS";
		} catch (Exception e) {
			AMLog.serverAgentErr("ServerAgentUtil :: insertAgentRawData : " + resourceId, e);
			return String.valueOf(e.getMessage());
		}
	}

	public static void addFileCollectorRequestEntry(long resourceId, String status, long startTime, long collectionTime, float dataSizeKB, int timeTaken) {
		update("INSERT INTO AM_SERVER_AGENT_FC_REQUESTS (RESOURCEID, STATUS, STARTTIME, COLLECTIONTIME, DATASIZE, TIMETAKEN) VALUES (?, ?, ?, ?, ?, ?)",
				resourceId, status, startTime, collectionTime, dataSizeKB, timeTaken);
	}

	/** SHA-256 (hex) of fileName in directory path; null when unreadable. */
	public static String getFileChecksum(String fileName, String path) {
		File file = new File(path, fileName);
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
		} catch (Exception e) {
			AMLog.serverAgentErr("ServerAgentUtil :: getFileChecksum : " + file, e);
			return null;
		}
	}

	private static int update(String sql, Object... params) {
		try {
			return AMConnectionPool.executeUpdate(sql, params);
		} catch (Exception e) {
			AMLog.serverAgentErr("ServerAgentUtil :: " + sql, e);
			return 0;
		}
	}

	private static boolean exists(String sql, Object... params) {
		return !DBUtil.valuesOf(sql, params).isEmpty();
	}

	/** The agent's monitor display name, or its host name when the monitor has none. */
	public static String getAgentName(long agentKey) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT COALESCE(mo.DISPLAYNAME, info.HOSTNAME) FROM AM_SERVER_AGENT_INFO info LEFT JOIN AM_ManagedObject mo ON mo.RESOURCEID = info.AGENTKEY WHERE info.AGENTKEY = ?");
			ps.setLong(1, agentKey);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
