/*
 * Backs the agent REST endpoints: it builds install details, lists deployed agents with status
 * counts, checks for and triggers upgrades, manages, unmanages and deletes agents, and renders PDF
 * or Excel reports. Agent listings come from a SQL query in getDeployedAgentsDetailsFromDB, which
 * both the list endpoint and getReportData call; the report path passes a null counts map. Upgrade
 * checks compare digit-only version numbers against version folders under the server's upgrade
 * directory. The cached Windows and Linux target versions are shared by the install, listing and
 * upgrade paths. Every failure is logged and surfaced as an APMAPIException with an HTTP status.
 */
package com.me.apm.common.api.v3.service;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionDBUtil;
import com.adventnet.appmanager.server.reporting.GenerateExcel;
import com.adventnet.appmanager.server.reporting.GeneratePDF;
import com.adventnet.appmanager.serveragent.model.ActionDetailsPojo;
import com.adventnet.appmanager.serveragent.model.AgentInfo;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.utils.client.CommonAPIUtil;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.response.APMAPIResponseDTO;
import com.me.apm.common.api.utils.APIDateTimeUtil;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.common.api.v3.dao.APMAgentsDAO;
import com.me.apm.common.api.v3.model.APMAgentData;
import com.me.apm.common.api.v3.model.APMAgentDetails;
import com.me.apm.common.api.v3.model.APMAgentsDTO;
import com.me.apm.discovery.api.v3.response.DiscoveryErrorCodesImpl;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class APMAgentsService {
	
	/**
	 * DAO used only for agent log and JSON lookups; the deployed-agent listing runs its own query
	 * in this class.
	 */
	APMAgentsDAO apmAgentsDAO = new APMAgentsDAO();
	/**
	 * Server root taken from the webnms.rootdir system property with a trailing separator, so
	 * callers append "resources" directly; it is read once when the class loads.
	 */
	public static String appManagerHome = System.getProperty("webnms.rootdir")+File.separator;
	
	/**
	 * Lazily cached target versions from global config, shared by every instance. A null lookup
	 * result is not cached, so the next call retries it.
	 */
	private static String windowsAgentVersion;
	private static String linuxAgentVersion;
	
	/**
	 * Returns the cached value after the first non-null read, so a later change to the config
	 * value is not seen until the class is reloaded.
	 */
	public static String getWindowsAgentVersion() {
	    if (windowsAgentVersion == null) {
	    	windowsAgentVersion = DBUtil.getGlobalConfigValue("AMSeverAgentWindowsVersion");
	    }
	    return windowsAgentVersion;
	}

	public static String getLinuxAgentVersion() {
	    if (linuxAgentVersion == null) {
	    	linuxAgentVersion = DBUtil.getGlobalConfigValue("AMSeverAgentLinuxVersion");
	    }
	    return linuxAgentVersion;
	}
	
	/**
	 * Builds the install details, then makes sure the linux and windows installer folders exist. A
	 * folder that cannot be created is only logged, and the DTO is still returned.
	 */
	public APMAgentsDTO getAgentInstallationDetails()
	{
		APMAgentsDTO agentDetails = new APMAgentsDTO();

		// The same server agent key is sent as the device key and later embedded in the Linux
		// HTTPS install command.
		agentDetails.setDeviceKey(Constants.getServerAgentKey());
		// Uses the same message key as the HTTPS install command below, but with no arguments, so
		// its placeholders are not filled.
		agentDetails.setLinuxAgentUrl(FormatUtil.getString("am.webclient.server.agent.linux.install.step3.content.part4"));
		String sslPort = EnterpriseUtil.getAMServerProperties().getProperty("am.ssl.port");
		String httpPort = Constants.getWebServerPort();
		// The relative installer path carries the Linux version folder, e.g.
		// "/resources/server_agent/installer/linux/<version>/" once backslashes are turned into
		// slashes for use in a URL.
		String agentPath = File.separator + "resources" + File.separator + "server_agent" +File.separator + "installer" + File.separator + "linux"+ File.separator+ getLinuxAgentVersion()+File.separator;
		agentPath = agentPath.replace("\\", "/");

		// This check uses am.ssl.port before the agent-port override below, so the Windows
		// download URL depends only on the configured SSL port.
		if (Constants.getAppHostName() != null && sslPort != null) {
	
			String windowServerAgentUrl = FormatUtil.getString("am.webclient.server.agent.download.page.url");

			agentDetails.setWindowsAgentUrl(windowServerAgentUrl);
		}

		// When the dedicated server agent port is enabled, it replaces the SSL port in the Linux
		// commands and in the reported HTTPS port.
		if(!AMAutomaticPortChanger.isDisableServerAgentPort())
		{
		    sslPort = AMAutomaticPortChanger.getServerAgentPort();
		}
		// The Linux commands, ports and host name are set only when the host name, HTTP port and
		// resolved SSL port are all present; otherwise those DTO fields stay unset.
		if (Constants.getAppHostName() != null && httpPort != null && sslPort != null) {
			
			agentDetails.setLinuxHttpsInstallCmd(FormatUtil.getString("am.webclient.server.agent.linux.install.step3.content.part4",new String[]{Constants.getServerAgentKey(),Constants.getAppHostName(),sslPort,agentPath}));
			agentDetails.setLinuxInstallerWgetCmd(FormatUtil.getString("am.webclient.server.agent.linux.install.step3.content.part2",new String[]{Constants.getAppHostName(),sslPort,getLinuxAgentVersion()}));
			
			agentDetails.setAgentHTTPSPort(sslPort);
			agentDetails.setAgentHTTPPort(httpPort);
			agentDetails.setApmHostName(Constants.getAppHostName());
		}
	    String baseDirPath = appManagerHome+"resources" + File.separator + "server_agent" + File.separator + "installer";
	    String[] agentTypes = {"linux","windows"};

	    for (String agentType : agentTypes) {
	        File agentDir = new File(baseDirPath + File.separator + agentType);
	        if(!agentDir.exists())
	        {
	           if (!agentDir.mkdirs()) {
	    	           AMLog.serverAgent("Failed to create agent directory structure: " + agentDir.getAbsolutePath());
	    	           }
	        }
	    }

		return agentDetails;
	}
	
	/**
	 * All five count keys are seeded with zero so that the meta map always holds them and the
	 * increments in getDeployedAgentsDetailsFromDB can unbox the current value without a null.
	 */
	public APMAPIResponseDTO getDeployedAgentsDetails(HttpServletRequest request) throws APMAPIException {

	    APMAPIResponseDTO responseDTO = new APMAPIResponseDTO();
	    ArrayList<APMAgentDetails> apmAgentDetailsDTO = new ArrayList<>();
	    Map<String, Integer> agentStatusCounts = new HashMap<>();
	    agentStatusCounts.put("TOTAL_AGENT_COUNT", 0);
	    agentStatusCounts.put("AGENT_COMMUNICATING_COUNT", 0);
	    agentStatusCounts.put("AGENT_NOT_COMMUNICATING_COUNT", 0);
	    agentStatusCounts.put("AGENT_DOWN_COUNT", 0);
	    agentStatusCounts.put("AGENT_UNMANAGED_COUNT", 0);
	    // 4 means no status filter
	    long statusVal = 4L;
	    getDeployedAgentsDetailsFromDB(request, apmAgentDetailsDTO,  agentStatusCounts,statusVal);
	    responseDTO.setData(apmAgentDetailsDTO);
	    responseDTO.setMeta(agentStatusCounts);
	    return responseDTO;
	}

	
	/**
	 * Failures are logged and thrown as INTERNAL_DAO_ERROR. Passing a null counts map skips
	 * counting, which is how the report path uses it.
	 */
	public void getDeployedAgentsDetailsFromDB(HttpServletRequest request, ArrayList<APMAgentDetails> apmAgentDetailsDTO , Map<String, Integer> agentStatusCounts, long selectedStatus) throws APMAPIException {
		
		// This runs before the try block, so an exception here is not converted to
		// INTERNAL_DAO_ERROR.
		String userName = request.getUserPrincipal().getName();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String apikey = Constants.getUserAPIkey(userName);

			// The condition comes from the caller's API key and is appended verbatim to the WHERE
			// clause, so it must begin with its own connective such as AND.
			String operatorCondition= CommonAPIUtil.getConditionForOperator(apikey);

			// The subquery keeps only resources flagged isAgent = 1 in AM_HOSTINFO. Because the
			// WHERE clause tests AM_ManagedObject.RESOURCEID, agents without a managed object row
			// drop out despite the LEFT JOIN. The unmanaged join is used only by the status-3
			// filter.
			String query = "SELECT info.AGENTKEY, info.RESOURCE_TYPE, info.HOSTNAME, info.IPADDRESS, info.VERSION, " +
                    "info.LASTUPDATEDTIME, info.STATUS, info.INSTALLATION_PATH, AM_ManagedObject.DISPLAYNAME " +
                    "FROM AM_SERVER_AGENT_INFO AS info " +
                    "LEFT JOIN AM_ManagedObject ON AM_ManagedObject.RESOURCEID = info.AGENTKEY " +
                    "LEFT JOIN AM_UnManagedNodes AS unm ON AM_ManagedObject.RESOURCEID = unm.RESID " +
                    "WHERE AM_ManagedObject.RESOURCEID IN (SELECT RESOURCEID FROM AM_HOSTINFO WHERE isAgent = 1) "+operatorCondition;

		    // 4 lists all agents, 3 lists only unmanaged agents, any other value filters by status
		    if (selectedStatus != 4L && selectedStatus != 3L ) {
		        // The long value is concatenated into the SQL, so the filter is on the raw stored
		        // status. For example, selectedStatus 2 adds " AND info.STATUS = 2".
		        query += " AND info.STATUS = " + selectedStatus;
		    } else if (selectedStatus == 3L) {
		        query += " AND unm.RESID IS NOT NULL";
		    }

			AMLog.serverAgentInfo("APMAgentsService :: getDeployedAgentsDetailsFromDB : Query to fetch agent details from AM_SERVER_AGENT_INFO: "+ query);
			
			ps = AMConnectionPool.getPreparedStatement(query);

			rs= ps.executeQuery();
			

			// Each row becomes one APMAgentDetails. The listing uses the UI-mapped status, while
			// the filter above matches on the stored value.
			while(rs.next())
			{
				APMAgentDetails agentDetails = new APMAgentDetails();

				long agentKey=rs.getLong("AGENTKEY");

				String agentVersion = rs.getString("VERSION");

				String hostName = rs.getString("HOSTNAME");

				agentDetails.setAgentKey(agentKey);
				agentDetails.setResourceType((rs.getString("RESOURCE_TYPE")));
				agentDetails.setDeviceName(hostName);
				agentDetails.setDisplayName(rs.getString("DISPLAYNAME"));
				agentDetails.setIpAddress(rs.getString("IPADDRESS"));
				agentDetails.setVersion(agentVersion);

				long lastUpdatedTimeEpoch = rs.getLong("LASTUPDATEDTIME");

				// Keeps the raw epoch next to the formatted string; the report path reformats the
				// string, not the epoch.
				agentDetails.setLastUpdatedTimeRaw(lastUpdatedTimeEpoch);

				agentDetails.setLastUpdatedTime(APIDateTimeUtil.getTimeInGlobalFormat(lastUpdatedTimeEpoch));

				// Stored 3 and 4 become 0 here, so a row filtered by STATUS = 4 is shown with
				// status 0.
				int status = setAgentsStatusForUI(rs.getInt("STATUS"));

				agentDetails.setAgentStatus(status);

				// Managed or unmanaged is decided per agent by a separate lookup, not from the unm
				// join column, so it applies even when no status-3 filter is set.
				String mode = DataCollectionControllerUtil.isUnManaged(String.valueOf(agentKey)) ? "Unmanaged" : "Managed";

				agentDetails.setMonitorStatus(mode);
				
				// Every row carries both cached target versions whatever its OS, so the client
				// chooses which one applies.
				agentDetails.setWindowsUpgradeVersion(getWindowsAgentVersion());
				
				agentDetails.setLinuxUpgradeVersion(getLinuxAgentVersion());

				agentDetails.setInstallationPath(rs.getString("INSTALLATION_PATH"));

			    // Runs the folder scan in isUpgradeAvailable for each row, so one agent whose
			    // version has no digits fails the whole listing with INTERNAL_DAO_ERROR.
			    agentDetails.setUpgradeAvailable(isUpgradeAvailable(agentKey,agentVersion,hostName));
			    // Unmanaged takes precedence, so an unmanaged agent adds to TOTAL and UNMANAGED
			    // only, never to a status bucket. A managed agent whose status is outside 0 to 2
			    // adds only to TOTAL.
			    if (agentStatusCounts != null) {
			        agentStatusCounts.put("TOTAL_AGENT_COUNT", agentStatusCounts.get("TOTAL_AGENT_COUNT") + 1);
			        if (mode.equalsIgnoreCase("Unmanaged")) {
			            agentStatusCounts.put("AGENT_UNMANAGED_COUNT", agentStatusCounts.get("AGENT_UNMANAGED_COUNT") + 1);
			        } else if (status == 1) {
			            agentStatusCounts.put("AGENT_COMMUNICATING_COUNT", agentStatusCounts.get("AGENT_COMMUNICATING_COUNT") + 1);
			        } else if (status == 0) {
			            agentStatusCounts.put("AGENT_NOT_COMMUNICATING_COUNT", agentStatusCounts.get("AGENT_NOT_COMMUNICATING_COUNT") + 1);
			        } else if (status == 2) {
			            agentStatusCounts.put("AGENT_DOWN_COUNT", agentStatusCounts.get("AGENT_DOWN_COUNT") + 1);
			        }
			    }
			    apmAgentDetailsDTO.add(agentDetails);
			}
	        // Communicating agents (status 1) sort last, then the rest by ascending status, then
	        // by display name ignoring case. For example, statuses 1, 2, 0 order as 0, 2, 1.
	        apmAgentDetailsDTO.sort(Comparator
	        	    .comparingInt((APMAgentDetails agent) -> agent.getAgentStatus() == 1 ? 1 : 0) 
	        	    .thenComparing(APMAgentDetails::getAgentStatus)
	        	    .thenComparing(APMAgentDetails::getDisplayName, String.CASE_INSENSITIVE_ORDER));
		   }
		 catch (Exception ex) {
			// Logs the message with a new APMAPIException instead of ex, so the original stack
			// trace is not logged.
			AMLog.serverAgentErr("APMAgentsDAO :: getDeployedAgentsDetailsFromDB : Error fetching agent details from AM_SERVER_AGENT_INFO. Error Message:"+ex.getMessage(), new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR));
			throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
		 
		 }

		finally {

			// Runs on success and failure alike, so the statement and result set are released even
			// when the query or a row mapping throws.
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);

		}
	}
		


	/**
	 * Returns false for an unknown agent or when no newer package folder exists. Otherwise it
	 * queues an AGENT_UPGRADE action for the agent key and returns true. The agent lookup runs
	 * outside the try block.
	 */
	public boolean upgradeAPMAgentDetails(Long agentKey) throws APMAPIException {

	    AgentInfo agentInfo = ServerAgentUtil.getAgentInfo(agentKey); 
	    if (agentInfo == null) {
	        return false;
	    }

	    try {

		    String currentVersion = agentInfo.getVersion();  
		    String hostName = agentInfo.getHostName();

		    // An APMAPIException thrown by the check is caught below and replaced with a new
		    // INTERNAL_SERVER_ERROR exception.
		    if (!isUpgradeAvailable(agentKey,currentVersion,hostName)) {
	            return false;
	        } 
		    
	        ActionDetailsPojo action = ActionDetailsPojo.builder().setAction(ServerAgentWMSActions.AGENT_UPGRADE).setResourceId(agentKey).build();
	        new ServerAgentUtil().triggerAgentActions(action);
	        return true;
	    } catch (Exception e) {
	        AMLog.serverAgentErr("Error while upgrading agent: " + agentKey, e); 
	        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
	    }
	}

	
   /**
    * Upgrade packages live in resources/server_agent/upgrade/<windows|linux>/<version folder>/. An
    * upgrade counts only if a version folder numerically above the agent's version holds at least
    * one file.
    */
   public static boolean isUpgradeAvailable(Long agentKey, String agentVersion, String hostName) throws APMAPIException {
	    AMLog.serverAgentInfo("Checking for upgrade availability for agent: " + hostName + ", Current version: " + agentVersion);

	    try {
	        // Any resource type containing "Windows" selects the windows folder; every other type,
	        // including an empty one, selects linux.
	        String resourceType = DBUtil.getResourceType(String.valueOf(agentKey)).contains("Windows") ? "windows" : "linux";
	        File agentDir = new File(appManagerHome + "resources" + File.separator + "server_agent" + File.separator + "upgrade" + File.separator + resourceType);

	        if (!agentDir.exists()) {
	             // Returns false when the upgrade root cannot be created, since there would be
	             // nothing to scan.
	             if (!agentDir.mkdirs()) {
    	    	        AMLog.serverAgentInfo("Failed to create directory structure: " + agentDir.getAbsolutePath());
    	    	        return false;
    	    	      }
	            AMLog.serverAgentInfo("Created directory structure: " + agentDir.getAbsolutePath());
	        }

	        String upgradeVersion = resourceType.equals("windows") ? getWindowsAgentVersion() : getLinuxAgentVersion();

	        // Versions are compared by removing every non-digit and parsing the rest. For example,
	        // "12.4.0" becomes 1240 and "12.5.0" becomes 1250, so 1250 > 1240. A version with no
	        // digits yields an empty string, and parseInt throws, which ends in
	        // INTERNAL_SERVER_ERROR.
	        int currentAgentVersion = Integer.parseInt(agentVersion.replaceAll("\\D", ""));
	        int availableUpgradeVersion = Integer.parseInt(upgradeVersion.replaceAll("\\D", ""));

	        AMLog.serverAgentInfo("Current agent version: " + currentAgentVersion + ", Available upgrade version: " + availableUpgradeVersion);

	        // This is the same path as agentDir, which exists by this point.
	        File upgradeVersionDir = new File(agentDir.getAbsolutePath());

	        if(availableUpgradeVersion>currentAgentVersion && !upgradeVersionDir.exists()) {
	            if (!upgradeVersionDir.mkdir()) {
	                AMLog.serverAgentInfo("Failed to create upgrade folder: " + upgradeVersionDir.getAbsolutePath());
	                return false;
	            }
	            AMLog.serverAgentInfo("Created upgrade folder: " + upgradeVersionDir.getAbsolutePath());
	        }
	        // Only subfolders are considered version folders; loose files in the OS folder are
	        // ignored.
	        File[] versionFolders = upgradeVersionDir.listFiles(File::isDirectory);

	        if (versionFolders == null || versionFolders.length == 0) {
	            AMLog.serverAgentInfo("No upgrade agent files available under the folder for agent: " + hostName);
	            return false;
	        }
	        // The first qualifying folder ends the scan with true, so folder order does not
	        // matter. An empty newer folder is only logged, and the scan moves on.
	        for (File versionFolder : versionFolders) {
	            // Folder names are reduced to digits the same way, so a folder named "12.5.0"
	            // compares as 1250. A name without digits throws and turns the whole check into an
	            // error.
	            int folderVersion = Integer.parseInt(versionFolder.getName().replaceAll("\\D", ""));
	            AMLog.serverAgentInfo("Checking version folder: " + versionFolder.getName() + " (Version: " + folderVersion + ")");

	            if (folderVersion > currentAgentVersion) {
	                File[] versionFiles = versionFolder.listFiles(File::isFile);
	                if (versionFiles != null && versionFiles.length > 0) {
	                    AMLog.serverAgentInfo("Upgrade available for APM agent. Current version: " + agentVersion + ", Available version: " + versionFolder.getName());
	                    return true;
	                } else {
	                    AMLog.serverAgentInfo("No valid files in folder: " + versionFolder.getAbsolutePath());
	                }
	            }
	        }
	    } catch (Exception e) {
	        AMLog.serverAgentErr("Error while checking for upgrade availability", e);
	        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
	    }

	    AMLog.serverAgentInfo("No upgrade available for agent: " + hostName + ", Current version: " + agentVersion);
	    return false;
	}


	/**
	 * Returns false for an unknown agent key; otherwise it marks that single resource as managed.
	 * Any failure, including one from the lookup, becomes INTERNAL_SERVER_ERROR.
	 */
	public boolean manageAPMAgentDetails(Long agentKey) throws APMAPIException {
	    try {
	        AgentInfo agentInfo = ServerAgentUtil.getAgentInfo(agentKey);
	        if (agentInfo == null) {
	            return false;
	        }
	        String[] resId = {String.valueOf(agentKey)};
	        DataCollectionControllerUtil.updateManageMonitors(resId,null);
	        return true;
	    } catch (Exception e) {
	        AMLog.serverAgentErr("Error while managing agent: " + agentKey, e);
	        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
	    }
	}
	/**
	 * Mirror of manageAPMAgentDetails that passes the same single-element id array to the unmanage
	 * call.
	 */
	public boolean unmanageAPMAgentDetails(Long agentKey) throws APMAPIException {
	    try {
	        AgentInfo agentInfo = ServerAgentUtil.getAgentInfo(agentKey);
	        if (agentInfo == null) {
	            return false;
	        }
	        String[] resId = {String.valueOf(agentKey)};
	        DataCollectionControllerUtil.updateUnManageMonitors(resId,null);
	        return true;
	    } catch (Exception e) {
	        AMLog.serverAgentErr("Error while unmanaging agent: " + agentKey, e);
	        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
	    }
	}
	
	/**
	 * The key arrives as a string and is parsed for the lookup, so a non-numeric key throws
	 * NumberFormatException and surfaces as INTERNAL_SERVER_ERROR. The agent's own resource type
	 * is passed to the delete call.
	 */
	public boolean deleteAPMAgentDetails(String agentKey) throws APMAPIException {
	    try {
	        AgentInfo agentInfo = ServerAgentUtil.getAgentInfo(Long.parseLong(agentKey));
	        if (agentInfo == null) {
	            return false;
	        }
	        String resourceType = agentInfo.getResourceType();
            DataCollectionDBUtil.deleteMonitor(new String[]{agentKey}, new Properties(),resourceType); 
	        return true;
	    } catch (Exception exp) {
	        AMLog.serverAgentErr("Error while deleting agent: "+agentKey,exp);
	        // An APMAPIException is rethrown unchanged to keep its status and code; only other
	        // exceptions are mapped to INTERNAL_SERVER_ERROR.
	        if(exp instanceof APMAPIException) {
	          throw exp;
	        }
	        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_SERVER_ERROR);
	    }

	}

	/**
	 * The status parameter is the same filter as in getDeployedAgentsDetailsFromDB: 4 for all, 3
	 * for unmanaged, or a stored status value.
	 */
	public ByteArrayOutputStream generateReportForDeployedAgents(HttpServletRequest request, HttpServletResponse response,
			String reportType,long status) throws APMAPIException {
		  try {
		        String reportHeader = FormatUtil.getString("am.webclient.server.agent.report.header");
		        Map<String, Object> reportData = getReportData(reportHeader, request,status); 
		        ByteArrayOutputStream outputStream;
	
		        // Only "pdf", in any case, gives a PDF; any other report type, including a
		        // misspelled one, falls through to Excel.
		        if (reportType.equalsIgnoreCase("pdf")) {
		            GeneratePDF pdfGenerator = new GeneratePDF();
		            // The false flag selects the deployed-agents layout in the shared generator;
		            // the log report passes true.
		            outputStream = pdfGenerator.generatePdfResponseForServerAgent(reportData, response, false);
		        }
		        else 
		        {
		        	GenerateExcel excelGenerator = new GenerateExcel();
		            outputStream = excelGenerator.generateExcelResponseForServerAgent(reportData, response, false);
		        }

		        return outputStream;
		    } catch (APMAPIException e) {
		        throw e;
		    } catch (Exception e) {
		        AMLog.serverAgentErr("Error while generating PDF report for deployed agents", e);
		        // Errors from the Excel path are reported with the same PDF_GENERATION_FAILED
		        // code.
		        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, DiscoveryErrorCodesImpl.PDF_GENERATION_FAILED);
		    }
	}
	
	
	
	public ArrayList<APMAgentData> getAgentsLogs(long agentKey) throws APMAPIException{

		// Passes false, while the log report passes true to the same DAO call.
		return apmAgentsDAO.getAgentsLogsFromDB(agentKey, false);
	}
	
	public ArrayList<APMAgentData> getAgentsJson(long agentKey, long collectionTime) throws APMAPIException{

		return apmAgentsDAO.getAgentsJsonFromDB(agentKey,collectionTime);
	}

	public ByteArrayOutputStream generateReportForAgentLogs(HttpServletResponse response,
			String reportType,long agentKey) throws APMAPIException {
		  try {
			  
			  // The agent name is used only to fill the report header.
			  String agentName = ServerAgentUtil.getAgentName(agentKey);
		        String reportHeader = FormatUtil.getString("am.webclient.server.agent.logs.report.header",new String[]{agentName});
		        Map<String, Object> reportData = getLogReportData(reportHeader,agentKey); 
		        ByteArrayOutputStream outputStream;
	
		        if (reportType.equalsIgnoreCase("pdf")) {
		            GeneratePDF pdfGenerator = new GeneratePDF();
		            outputStream = pdfGenerator.generatePdfResponseForServerAgent(reportData, response, true);
		        }
		        else 
		        {
		        	GenerateExcel excelGenerator = new GenerateExcel();
		            outputStream = excelGenerator.generateExcelResponseForServerAgent(reportData, response, true);
		        }

		        return outputStream;
		    } catch (APMAPIException e) {
		        throw e;
		    } catch (Exception e) {
		        AMLog.serverAgentErr("Error while generating PDF report for agent logs", e);
		        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, DiscoveryErrorCodesImpl.PDF_GENERATION_FAILED);
		    }
		
	}
	
	/**
	 * Builds the map that both generators read: reportHeader, tableHeaders, and tableData as rows
	 * whose cells line up by position with the seven headers.
	 */
	private Map<String,Object> getReportData(String reportHeader,HttpServletRequest request,long status)throws APMAPIException
	{
		
		List<String> tableHeaders = Arrays.asList(
                FormatUtil.getString("am.webclient.common.displayname.text"),
                FormatUtil.getString("am.webclient.common.hostname.text"),
                FormatUtil.getString("am.webclient.server.agent.column.ipaddress"),
                FormatUtil.getString("am.webclient.server.agent.column.version"),
                FormatUtil.getString("am.webclient.server.agent.column.os"),
                FormatUtil.getString("am.webclient.maintenance.status"),
                FormatUtil.getString("am.webclient.server.agent.column.last.communicated.time")
            );
		

		ArrayList<APMAgentDetails> agentDetailsList= new ArrayList<>();
		// A null counts map makes the shared query skip all counting, and the status argument
		// applies the same filter as the listing.
		getDeployedAgentsDetailsFromDB(request, agentDetailsList,null,status);
		
        DateTimeFormatter inputFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("EEE MMM dd, yyyy hh:mm:ss a");

		if(agentDetailsList.isEmpty())
		{
			// The status is passed as the string form of NO_CONTENT and the message mentions PDF
			// even for Excel; generateReportForDeployedAgents rethrows it as is.
			throw new APMAPIException(String.valueOf(Response.Status.NO_CONTENT),"No data available for generating the PDF");
		}
		List<List<String>> tableData = new ArrayList<>();
		
		for (APMAgentDetails agent : agentDetailsList) {
			
	  // The time string comes from APIDateTimeUtil and is reparsed as ISO offset date-time into
	  // the "EEE MMM dd, yyyy hh:mm:ss a" pattern; a string that does not parse is shown
	  // unchanged.
	  String formattedLastUpdatedTime = agent.getLastUpdatedTime() != null ? formatDate(agent.getLastUpdatedTime(), inputFormatter, outputFormatter) : "";
               List<String> row = Arrays.asList(
            		agent.getDisplayName(),
                	agent.getDeviceName(),
                	agent.getIpAddress(),
                	agent.getVersion(),	
                	agent.getResourceType(),
                	String.valueOf(agent.getAgentStatus()),  
                	 formattedLastUpdatedTime

                      );
                tableData.add(row);
                
                

	}
	Map<String, Object> pdfData = new HashMap<>();
    pdfData.put("reportHeader", reportHeader);
    pdfData.put("tableHeaders", tableHeaders);
    pdfData.put("tableData", tableData);
 
    return pdfData;

}
	
	/**
	 * Same map shape as getReportData, filled from the agent's log rows fetched with the true
	 * flag.
	 */
	private Map<String, Object> getLogReportData(String reportHeader, long agentKey) throws APMAPIException {
	    List<String> tableHeaders = Arrays.asList(
	            FormatUtil.getString("am.webclient.server.agent.log.column.dc.recevived.time"),
	            FormatUtil.getString("am.webclient.server.agent.log.column.dc"),
	            FormatUtil.getString("am.webclient.maintenance.status"),
	            FormatUtil.getString("am.webclient.server.agent.log.column.process.time"),
	            FormatUtil.getString("am.webclient.server.agent.log.column.dc.time"),
	            FormatUtil.getString("am.webclient.server.agent.log.column.dt.size"),
	            FormatUtil.getString("am.webclient.jboss.ProcessType")
	    );
	    
	    DateTimeFormatter inputFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
	    DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("EEE MMM dd, yyyy hh:mm:ss a");

	    ArrayList<APMAgentData> agentDataList = apmAgentsDAO.getAgentsLogsFromDB(agentKey,true);

	    if (agentDataList.isEmpty()) {
	        throw new APMAPIException(String.valueOf(Response.Status.NO_CONTENT), "No data available for generating the PDF");
	    }
	    
	    List<List<String>> tableData = new ArrayList<>();
	    
	for (APMAgentData agent : agentDataList) {
		
		// Both timestamps go through formatDate, so a null or unparseable value falls back to the
		// raw value instead of failing the report.
		String formattedCreatedTime =  formatDate(agent.getCreatedTime(), inputFormatter, outputFormatter);
		String formattedDcTime =  formatDate(agent.getDcTime(), inputFormatter, outputFormatter);
				
	    // Cells are placed by position under the seven headers, so a change to either list must
	    // keep the two in the same order.
	    List<String> row = Arrays.asList(
	    		formattedCreatedTime,
	    		formattedDcTime,
	    		agent.getStatus(),
	    		String.valueOf(agent.getReqProcessTime()),
	    		String.valueOf(agent.getDcProcessTime()),
	    		String.valueOf(agent.getDataSize()),
	    		agent.getProcessType()

	    	);
	    tableData.add(row);
	}
	
	    Map<String, Object> pdfData = new HashMap<>();
	    pdfData.put("reportHeader", reportHeader);
	    pdfData.put("tableHeaders", tableHeaders);
	    pdfData.put("tableData", tableData);
	    
	    return pdfData;
	}
	
	// Maps stored agent status to UI status: 1 stays 1, 2 stays 2, 3 and 4 become 0
	public int setAgentsStatusForUI(int agentStatus)
	{
		switch (agentStatus) {
    	case 1:
    		agentStatus = 1;
			break;
    	case 2:
    		agentStatus = 2;
			break;
    	case 3:
    	case 4:
    		agentStatus = 0;
    		
		default:

			break;
		}
		return agentStatus;
	}
	
	/**
	 * OffsetDateTime.parse throws on null or malformed input; the catch returns the input itself,
	 * so null gives null and unrecognized text is shown as stored.
	 */
	private String formatDate(String dateTime, DateTimeFormatter inputFormatter, DateTimeFormatter outputFormatter) {
	    try {
	        return OffsetDateTime.parse(dateTime, inputFormatter).format(outputFormatter);
	    } catch (Exception e) {
	        return dateTime;
	    }
	}
}
