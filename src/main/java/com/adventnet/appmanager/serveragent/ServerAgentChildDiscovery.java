/*
 * Stores and reads back the process and service lists that an agent reports, as one JSON array per
 * agent and discovery type in AM_SERVER_AGENT_DISCOVERY_INFO. addProcessAndServices parses the
 * incoming payload and passes each array it finds to insertDiscoveryListBasedOnType, which deletes
 * the agent's previous row for that type and then inserts the new one.
 * getDiscoveryDetailsBasedOnType turns the stored array back into DiscoveryPojo objects through
 * getDiscoveryList. getProcessList and getServicesList reshape those objects into row vectors that
 * start with a status row. getDiscoveredProcessList reads from AM_HOST_PROCESS_INFO instead.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.serveragent.model.DiscoveryPojo;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.site24x7.plus.client.api.handler.ChildDiscoveryServletHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAgentChildDiscovery extends ChildDiscoveryServletHandler{

	@Override
	public void addProcessAndServices(String json) {
		try{
			// The inherited agentReqObject supplies the agent key, which is used as the numeric
			// resource id; a non-numeric key throws here, the catch below logs it, and nothing is
			// stored.
			Long resourceId = Long.parseLong(agentReqObject.getAgentKey());
			// The agent's last communication time is updated before the payload is parsed, so a
			// malformed JSON body still counts as contact.
			ServerAgentUtil.updateLastCommunicationTimeForAgent(resourceId, agentReqObject.getBno(), 1);
			AMLog.serverAgent(" ChildDiscoveryServletImpl : Process and Services resourceId "+resourceId);
			JSONObject data = new JSONObject(json);
			// Each section is optional. A missing key leaves that type's stored row untouched,
			// while a present but empty array replaces it with "[]".
			if(data.has("Service Details")) {
				insertDiscoveryListBasedOnType(data.getJSONArray("Service Details"), resourceId, DiscoveryPojo.DiscoveryType.SERVICES);
			}
			if(data.has("Process Details")) {
				insertDiscoveryListBasedOnType(data.getJSONArray("Process Details"), resourceId, DiscoveryPojo.DiscoveryType.PROCESS);
			}
			AMLog.serverAgentInfo(" ChildDiscoveryServletImpl : Process and Services resourceId "+resourceId+" json "+json);
		} catch (Exception e) {
			AMLog.serverAgentErr("Exception occurred in this addProcessAndServices method for this resourceId :: "+agentReqObject.getAgentKey(), e);
		}	
	}

	public void insertDiscoveryListBasedOnType(JSONArray discoveryData,long agentKey, DiscoveryPojo.DiscoveryType discoveryType) { 
		String deleteQuery =  "DELETE FROM AM_SERVER_AGENT_DISCOVERY_INFO WHERE AGENTKEY=? AND DISCOVERY_TYPE=?";
		String insertQuery = "INSERT INTO AM_SERVER_AGENT_DISCOVERY_INFO (AGENTKEY, DISCOVERY_TYPE, JSON_DATA, CREATION_TIME) VALUES (?,?,?,?)";
		
		// The delete and the insert run as separate statements, so if the insert fails the old row
		// is already gone and the readers return an empty list for that type.
		try (PreparedStatement deletePS = AMConnectionPool.getPreparedStatement(deleteQuery);
			PreparedStatement insertPS = AMConnectionPool.getPreparedStatement(insertQuery)) {
			
			setPreparedStatementParams(deletePS, agentKey, discoveryType.name());
			AMConnectionPool.executeUpdateStmt(deletePS);
			
			// The parameter order must match the column list: agent key, type name, the array
			// serialized as text, and creation time in epoch milliseconds.
			setPreparedStatementParams(insertPS, agentKey, discoveryType.name(), discoveryData.toString(), System.currentTimeMillis());
			AMConnectionPool.executeUpdateStmt(insertPS);
			
		} catch (Exception e) {				
				AMLog.serverAgentErr("Exception occurred in this insertDiscoveryListBasedOnType method for this resourceId :: "+agentKey, e);
		}
	}

	/**
	 * Binds each value to its 1-based placeholder in the order given, and setObject lets the
	 * driver pick the SQL type; the count must equal the number of placeholders.
	 */
	private void setPreparedStatementParams(PreparedStatement ps, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}

	/**
	 * Never returns null: the result is an empty list when no row exists or an error occurs, and
	 * only the first matching row is read.
	 */
	public static List<DiscoveryPojo> getDiscoveryDetailsBasedOnType(DiscoveryPojo.DiscoveryType discoveryType, long resourceId) {  
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<DiscoveryPojo> discoveryList = new ArrayList<>();
		try {		
			String selQuery = "select JSON_DATA from AM_SERVER_AGENT_DISCOVERY_INFO where AGENTKEY=? AND DISCOVERY_TYPE=?";
			pstmt = AMConnectionPool.getPreparedStatement(selQuery);
			pstmt.setLong(1, resourceId);
			pstmt.setString(2,discoveryType.name());
			rs = AMConnectionPool.executeQuery(pstmt);
			if(rs.next()){
				String discoveryData = rs.getString("JSON_DATA");
				discoveryList = getDiscoveryList(discoveryData,discoveryType,resourceId);
			}
		} catch (Exception e) {
			AMLog.serverAgentErr(" Exception has occurred while retrieving dicovery list for this resourceId "+resourceId + " type "+discoveryType +" message :"+e.getMessage(), e);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, pstmt);
		}
		return discoveryList;
	}

	/**
	 * Returns null when no row exists or the query fails, so callers must check for null; a stored
	 * SQL NULL comes back as 0 from getLong.
	 */
	public static Long getDiscoveryCreationTime(DiscoveryPojo.DiscoveryType discoveryType, long resourceId) {  
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Long lastUpdatedTime = null;
		try {		
			String selQuery = "select CREATION_TIME from AM_SERVER_AGENT_DISCOVERY_INFO where AGENTKEY=? AND DISCOVERY_TYPE=?";
			pstmt = AMConnectionPool.getPreparedStatement(selQuery);
			pstmt.setLong(1, resourceId);
			pstmt.setString(2,discoveryType.name());
			rs = AMConnectionPool.executeQuery(pstmt);
			if(rs.next()){
				lastUpdatedTime = rs.getLong("CREATION_TIME");
			}
		} catch (Exception e) {
			AMLog.serverAgentErr(" Exception has occurred while retrieving dicovery creation time for this resourceId "+resourceId + " type "+discoveryType +" message :"+e.getMessage(), e);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, pstmt);
		}
		return lastUpdatedTime;
	}



    /**
     * Each element must be an object with Name and PathName. A missing required key throws, which
     * ends the loop, and the entries added before it are kept. For example, with three entries
     * where the second lacks PathName, the result holds only the first.
     */
    private static List<DiscoveryPojo> getDiscoveryList(String jsonData, DiscoveryPojo.DiscoveryType type, long resourceId) {
        List<DiscoveryPojo> discoveryList = new ArrayList<>();
        try {
            JSONArray processDetails = new JSONArray(jsonData);

            for (int i = 0; i < processDetails.length(); i++) {
                JSONObject processInfo = processDetails.getJSONObject(i);

                DiscoveryPojo process = new DiscoveryPojo();
                process.setResourceId(resourceId);
				process.setName(processInfo.getString("Name"));
				process.setPath(processInfo.getString("PathName"));
				
				// Any type other than PROCESS or SERVICES gets only name, path and resource id,
				// with no discovery type set.
				if(type.equals(DiscoveryPojo.DiscoveryType.PROCESS)){
					process.setDiscoveryType(DiscoveryPojo.DiscoveryType.PROCESS.name());
                    process.setArgs(processInfo.getString("Arguments"));
					// PROCESS_ID is optional and defaults to 0, while Arguments is required for
					// processes.
					int processId = processInfo.optInt("PROCESS_ID", 0);
					process.setDiscoveryProcessId(processId);
				} else if(type.equals(DiscoveryPojo.DiscoveryType.SERVICES)){				
                    process.setDiscoveryType(DiscoveryPojo.DiscoveryType.SERVICES.name());
                    process.setDisplayName(processInfo.getString("DisplayName"));
                    process.setStartMode(processInfo.getString("StartMode"));
				}
				
                discoveryList.add(process);
            }
        } catch (Exception e) {
            AMLog.serverAgentErr(" Exception has occurred while retrieving dicovery list for this resourceId " + resourceId + " type " + type + " message :" + e.getMessage(), e);
        }
        return discoveryList;
    }

	/**
	 * Reads processes already monitored under this agent (PARENTID equals the agent key), not the
	 * reported snapshot; each object's id is that process's RESOURCEID.
	 */
	public static List<DiscoveryPojo> getDiscoveredProcessList(long agentKey) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<DiscoveryPojo> discoveryList = new ArrayList<>();
		try {		
			String selQuery = "SELECT RESOURCEID, PROCESSNAME,COMMAND,PATHNAME FROM AM_HOST_PROCESS_INFO WHERE PARENTID=? ";
			pstmt = AMConnectionPool.getPreparedStatement(selQuery);
			pstmt.setLong(1, agentKey);
			rs = AMConnectionPool.executeQuery(pstmt);
			while(rs.next()){
				DiscoveryPojo discoveredProcess = new DiscoveryPojo();
				discoveredProcess.setArgs(rs.getString("COMMAND"));
				discoveredProcess.setId(rs.getLong("RESOURCEID"));
				discoveredProcess.setPath(rs.getString("PATHNAME"));
				discoveredProcess.setName(rs.getString("PROCESSNAME"));
				discoveryList.add(discoveredProcess);
			}
		} catch (Exception e) {
			AMLog.serverAgentErr(" Exception has occurred while retrieving dicovery list for this resourceId " + agentKey + " message :" + e.getMessage(), e);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, pstmt);
		}
		return discoveryList;
	}

    /**
     * Builds one row per process: name, "0", "0", arguments, path, plus a sixth "0" when type
     * contains "Windows". For services data the arguments entry is null because getDiscoveryList
     * never sets it.
     */
    public static Vector getProcessList(DiscoveryPojo.DiscoveryType discoveryType, long resourceId, String type) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Vector<Vector<String>> discoveryList = new Vector<Vector<String>>();
		try {
			List<DiscoveryPojo> discoveryData = getDiscoveryDetailsBasedOnType(discoveryType, resourceId);
			for(DiscoveryPojo process : discoveryData){
				Vector<String> processInfo = new Vector<String>();
				processInfo.add(process.getName());
				processInfo.add("0");
				processInfo.add("0");
				processInfo.add(process.getArgs());
				processInfo.add(process.getPath());	
				// A null type throws here. The catch keeps the rows built so far and still adds
				// the status row.
				if(type.contains("Windows")) {
					processInfo.add("0"); 
				}		
				discoveryList.add(processInfo);
			}
		} catch (Exception e) {
			AMLog.serverAgentErr(" Exception has occurred while retrieving dicovery list for this resourceId "+resourceId + " type "+discoveryType +" message :"+e.getMessage(), e);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, pstmt);
		}
		// first row carries the data collection status
		Vector<String> dcErrorInfo = new Vector<String>();
        dcErrorInfo.add("Data Collection Successful");
        // The status row is added after the try block, even when the lookup found nothing or
        // failed, so the vector always has at least one row and its message does not depend on the
        // outcome.
        discoveryList.add(0,dcErrorInfo);
        return discoveryList;
    }

    /**
     * Builds one row per service from the SERVICES snapshot: service name, display name and a
     * fixed "-".
     */
    public static Vector getServicesList(long resourceId) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Vector<Vector<String>> discoveryList = new Vector<Vector<String>>();
		try {
			List<DiscoveryPojo> discoveryData = getDiscoveryDetailsBasedOnType(DiscoveryPojo.DiscoveryType.SERVICES, resourceId);
			for(DiscoveryPojo service : discoveryData){
				Vector<String> serviceInfo = new Vector<String>();
				serviceInfo.add(service.getName());
				serviceInfo.add(service.getDisplayName());
				serviceInfo.add("-");
				discoveryList.add(serviceInfo);
			}
		} catch (Exception e) {
			AMLog.serverAgentErr(" Exception has occurred while retrieving dicovery list for this resourceId "+resourceId +" message :"+e.getMessage(), e);
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, pstmt);
		}
		// first row carries the data collection status
		Vector<String> dcErrorInfo = new Vector<String>();
        dcErrorInfo.add("Data Collection Successful");
        discoveryList.add(0,dcErrorInfo);
        return discoveryList;
    }

}
