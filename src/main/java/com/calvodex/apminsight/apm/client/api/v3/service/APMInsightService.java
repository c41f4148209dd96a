/*
 * Serves the v3 REST operations for application-performance agents and their applications. Manage,
 * unmanage and delete go through the agent manager, and manage is first gated on licensing. The
 * same entry points also assemble per-resource detail, utilization against configured limits,
 * home-page summaries, column metrics, service-map limits, screenshot mail, install commands,
 * transaction events and inventory. Most read paths branch on EnterpriseUtil.isAdminServer(): on
 * the admin server they proxy the same v3 path to the owning managed server through
 * ApmInsightProxyUtil.connectToMAS and merge the JSON replies, and otherwise they read local
 * caches, the database and global config values. Failures are logged and rethrown as
 * APMAPIException carrying an HTTP status and an error code.
 */
package com.calvodex.apminsight.apm.client.api.v3.service;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.fault.SmtpMailer;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.server.framework.comm.CommDBUtil;
import com.adventnet.appmanager.server.template.MonitorGroupUtil;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.APMInsightCommonUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.apminsight.apm.addmonitor.APMInsightAddMonitorUtil;
import com.calvodex.apminsight.apm.client.api.v3.dao.APMInsightDAO;
import com.calvodex.apminsight.apm.client.api.v3.model.APMInsightDTO;
import com.calvodex.apminsight.apm.client.api.v3.model.APMInsightUtilizationDTO;
import com.calvodex.apminsight.apm.client.api.v3.response.APMInsightErrorCode;
import com.calvodex.apminsight.apm.client.util.ApmInsightProxyUtil;
import com.calvodex.apminsight.apm.client.util.ApmReferencedClientUtil;
import com.calvodex.apminsight.apm.util.APMInsightServerUtil;
import com.calvodex.apminsight.apm.util.ApmInsightLicenseUtil;
import com.calvodex.apminsight.apm.util.ApmReferencedUtil;
import com.calvodex.apminsight.client.struts.actionhelpers.ActionsMenuHelper;
import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.dto.APMInsightAddMonitorDTO;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apm.common.api.response.APMAPIErrorCodesImpl;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.server.audit.AuditUtil;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class APMInsightService {

    /**
     * Path segment that callers pass as appOrIns for applications. Most methods treat any other
     * value as an instance, so only an exact, case-sensitive match selects the application branch.
     */
    private static final String APMINSIGHT_APP_API = "app";
    /**
     * Base path for requests proxied to managed servers, with segments appended per call. For
     * example, getAllData for application 42 builds "/api/v3/apminsight/app/42/info".
     */
    private static final String APMINSIGHT_V3_URI = "/api/v3/apminsight/";
    /**
     * Accepts only the whole numbers 5 through 25 written without leading zeros. For example "5",
     * "19" and "25" match, while "4", "26", "05" and " 10" do not.
     */
    public static final String APMINSIGHT_CHECK_MAP_LIMIT = "^([5-9]|1[0-9]|2[0-5])$";
    /**
     * Shared by licensePermit and getAllData to read agent rows. It is the only per-instance state
     * of the service.
     */
    APMInsightDAO insightDAO = new APMInsightDAO();

    /**
     * Takes the agent type from the first agent row of the resource and asks the license utility
     * about it. The boolean is passed through unchanged, so one method can answer two different
     * questions.
     */
    private ResponseCode licensePermit(String appOrIns, Long resourceId, boolean isConditionToBeChecked) throws APMAPIException {
        ApmInsightLicenseUtil apmInsightLicUtil = ApmInsightLicenseUtil.getInstance();
        List<APMInsightDTO> agentDetails = insightDAO.getAgentDetails(appOrIns, resourceId);
        // An empty list, a null first row or a null type all yield "", which makes the method
        // return INVALID_AGENT without consulting the license utility.
        String agentType = !agentDetails.isEmpty() && agentDetails.get(0) != null && agentDetails.get(0).getAgentType() != null ? agentDetails.get(0).getAgentType() : "";
        if(StringUtils.isNotEmpty(agentType)) {
            return apmInsightLicUtil.isLicenseOK(agentType, isConditionToBeChecked);
        }
        return ResponseCode.INVALID_AGENT;
    }

    /**
     * Managing requires two license checks in this order before dispatching. The resource id is
     * read from the "resourceId" request parameter, and the same request is then handed whole to
     * the agent manager, which reads its own parameters.
     */
    public void manage(String appOrIns, HttpServletRequest request) throws APMAPIException {
        Long resourceId = AMSecurityUtil.parseLong(request.getParameter("resourceId"));
        // The first check, without the condition flag, must return exactly LICENSE_OK. Any other
        // code, INVALID_AGENT included, becomes BAD_REQUEST with ADDON_NOT_AVAILABLE.
        ResponseCode resCodeforAddon = licensePermit(appOrIns, resourceId, false);
        if (!ResponseCode.LICENSE_OK.equals(resCodeforAddon)) {
            throw new APMAPIException(Response.Status.BAD_REQUEST, APMInsightErrorCode.ADDON_NOT_AVAILABLE);
        }
        // The second check, with the flag set, rejects only LICENSE_INSTANCES_EXCEEDED. Any other
        // code it returns lets the manage call proceed.
        ResponseCode resCodeforLimit = licensePermit(appOrIns, resourceId, true);
        if(ResponseCode.LICENSE_INSTANCES_EXCEEDED.equals(resCodeforLimit)){
            throw new APMAPIException(Response.Status.BAD_REQUEST, APMInsightErrorCode.LICENSE_LIMIT_EXCEEDED);
        }
        if (appOrIns.equals(APMINSIGHT_APP_API)) {
            try {
                ApmInsightAgentManagerAPI.manageApplications(request);
            } catch (Exception e) {
                // The cause is kept only in the debug log, so the caller sees just the error code
                // with a server-error status.
                AMLog.debug("[APMInsightService] :: [manage] Exception occured while managing the app-" + request.getParameter("resourceId") + ".Error Message ::" + e.getMessage());
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.APP_MANAGE_FAILURE);
            }
        } else {
            try {
                ApmInsightAgentManagerAPI.manageAgents(request);
            } catch (Exception e) {
                AMLog.debug("[APMInsightService] :: [manage] Exception occured while managing the ins-" + request.getParameter("resourceId") + ".Error Message ::" + e.getMessage());
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.INS_MANAGE_FAILURE);
            }
        }
    }

    /**
     * Unlike manage, this runs no license check and goes straight to the agent manager. Each
     * branch maps any failure to its own unmanage error code.
     */
    public void unManage(String appOrIns, HttpServletRequest request) throws APMAPIException {
        if (appOrIns.equals(APMINSIGHT_APP_API)) {
            try {
                ApmInsightAgentManagerAPI.unManageApplications(request);
            } catch (Exception e) {
                AMLog.debug("[APMInsightService] :: [unManage] Exception occured while unmanaging app-" + request.getParameter("resourceId") + ".Error Message ::" + e.getMessage());
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.APP_UNMANAGE_FAILURE);
            }
        } else {
            try {
                ApmInsightAgentManagerAPI.unManageAgents(request);
            } catch (Exception e) {
                AMLog.debug("[APMInsightService] :: [unManage] Exception occured while unmanaging ins-" + request.getParameter("resourceId") + ".Error Message ::" + e.getMessage());
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.INS_UNMANAGE_FAILURE);
            }
        }
    }

    /**
     * Deletes through the agent manager, then refreshes shared application info and
     * active-instance counts whichever kind was deleted. A failure in the delete call itself
     * aborts before the refresh.
     */
    public void delete(String appOrIns, HttpServletRequest request) throws APMAPIException {
        if (appOrIns.equals(APMINSIGHT_APP_API)) {
            try {
                ApmInsightAgentManagerAPI.deleteApplications(request);
                // On a managed server the matching apm_instances rows are also queued through
                // addUpdateQueryToFile. Applications are keyed by APPLICATIONID and instances by
                // RESOURCEID, each bound as a long, and nothing is queued when the parameter is
                // absent.
                if(EnterpriseUtil.isManagedServer()) {
                	String appId = request.getParameter("resourceId");
                	if(appId != null) {
                	    EnterpriseUtil.addUpdateQueryToFile("delete from apm_instances where APPLICATIONID=?", new String[]{appId}, new String[]{"long"});
                	}
                }
            } catch (Exception e) {
                AMLog.debug("[APMInsightService] :: [delete] Exception occured while deleting app-" + request.getParameter("resourceId") + ".Error Message ::" + e.getMessage());
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.APP_DELETE_FAILURE);
            }
        } else {
            try {
                ApmInsightAgentManagerAPI.deleteAgents(request);
                if(EnterpriseUtil.isManagedServer()) {
                	String insID = request.getParameter("resourceId");
                	if(insID != null) {
                	    EnterpriseUtil.addUpdateQueryToFile("delete from apm_instances where RESOURCEID=?", new String[]{insID}, new String[]{"long"});
                	}
                }
            } catch (Exception e) {
                AMLog.debug("[APMInsightService] :: [delete] Exception occured while deleting app-" + request.getParameter("resourceId") + ".Error Message ::" + e.getMessage());
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.INS_DELETE_FAILURE);
            }
        }
        // Reloads application info for every application-type resource id, with a null filter. An
        // SQLException here is only logged, so the delete still returns normally.
        try {
            Long[] resourceIds = DBUtil.getResourceIdForType(new String[]{ResourceType.APPLICATION.getName()}, null);
            InsightUtilApi.getAllApplicationInfo(Arrays.asList(resourceIds));
        } catch (SQLException e) {
            AMLog.debug("[APMInsightService] :: [delete] Exception occured while updating the app-" + request.getParameter("resourceId") + " cache info.Error Message ::" + e.getMessage());
            e.printStackTrace();
        }
        // Runs after the cache refresh even when that refresh failed.
        ApmReferencedUtil.updateActiveInstances();
    }

    /**
     * Returns a map holding the single key "actionLinks". Its value maps each action name allowed
     * for the user's role and resource kind to that action's entry in the global link table.
     */
    public Map<Object, Object> getActions(APMUser apmUser, String appOrIns, Long resourceId) throws APMAPIException {
        Map<Object, Object> insightActionDetails = new HashMap<>();
        JSONObject useSpecificActions = new JSONObject();
        try {
            JSONObject actionLinks = ActionsMenuHelper.getActionLinks();
            JSONArray userSpecificActionMenu = getUserSpecificActionsMenu(apmUser, appOrIns.equals(APMINSIGHT_APP_API) ? ResourceType.APPLICATION : ResourceType.INSTANCE);
            for (int i = 0; i < userSpecificActionMenu.size(); i++) {
                JSONObject jsonObj = (JSONObject) userSpecificActionMenu.get(i);
                String actionName = (String) jsonObj.get("action");
                // An action missing from the link table is still added, with a null value.
                useSpecificActions.put(actionName, actionLinks.get(actionName));
            }
            insightActionDetails.put("actionLinks", useSpecificActions);
        } catch (Exception e) {
            AMLog.debug("[APMInsightService] : [getActions] Error occured while obtaining the Insight Action Menu's :" + e.getMessage());
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.ACTIONS_FETCH_ERROR);
        }
        return insightActionDetails;
    }

    /**
     * Starts from the "user-actions" menu and replaces it by role, with roles compared
     * case-insensitively. For applications, ADMIN gets the application actions and DELEGATEDADMIN
     * gets "delegated-admin-actions". For instances, both ADMIN and DELEGATEDADMIN get the
     * instance actions. OPERATOR gets "operator-actions" only for instances and only when
     * checkOperatorPermission passes. For example, an OPERATOR viewing an application keeps
     * "user-actions".
     */
    private JSONArray getUserSpecificActionsMenu(APMUser apmUser, ResourceType type) {
        String requestUserRole = apmUser.getRole();
        JSONArray actions = ActionsMenuHelper.getActions("user-actions");
        if (ResourceType.APPLICATION.equals(type)) {
            if ("ADMIN".equalsIgnoreCase(requestUserRole)) {
                actions = ActionsMenuHelper.getApplicationActions();
            } else if ("DELEGATEDADMIN".equalsIgnoreCase(requestUserRole)) {
                actions = ActionsMenuHelper.getActions("delegated-admin-actions");
            }
        } else {
            if ("ADMIN".equalsIgnoreCase(requestUserRole) || "DELEGATEDADMIN".equalsIgnoreCase(requestUserRole)) {
                actions = ActionsMenuHelper.getInstanceActions();
            } else if ("OPERATOR".equalsIgnoreCase(requestUserRole)) {
                if (com.adventnet.appmanager.util.UserUtil.checkOperatorPermission()) {
                    actions = ActionsMenuHelper.getActions("operator-actions");
                }
            }
        }
        return actions;
    }

    /**
     * Counts six kinds of per-application entries against configured limits: web transactions,
     * background transactions, database operations, exceptions, components and app parameters.
     * Each block reads a cached map, takes its size as the usage (0 when the map is null), and
     * reads the limit from global config with a fixed default. Each block is its own try, so the
     * first failing category aborts the whole call with that category's error code.
     */
    private APMInsightUtilizationDTO getAppUtilizationInfo(String appOrIns, Long resourceId) throws APMAPIException {
        APMInsightUtilizationDTO utilizationDTO = new APMInsightUtilizationDTO();
        Long applicationId;
        try {
            // Limits apply per application, so an instance id is first mapped to its application
            // id.
            applicationId = appOrIns.equals(APMINSIGHT_APP_API) ? resourceId : APMInsightDBUtil.getAppIdForInsId(resourceId);
        } catch (Exception ex) {
            ex.printStackTrace();
            AMLog.debug("[APMInsightService] : [getAppUtilizationInfo] Unable to fetch ApplicationID for InstanceID :: " + resourceId);
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.APPID_FETCH_FAILED);
        }

        // Set by any block whose usage reaches its limit. Each such block also appends a label to
        // the list below.
        Boolean showLimitExceededWarning = false;
        List<String> limitExceededResources = new ArrayList<>();

        try/*Web Transactions*/ {
            Map allWebTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, true);
            int webTxnUsedCount = allWebTxnsInfo != null ? allWebTxnsInfo.size() : 0;
            utilizationDTO.setWebTxnUsedCount(webTxnUsedCount);
            String webTxnLimitStr = DBUtil.getGlobalConfigValue("am.apminsight.webtransactions.limit");
            // An empty config value falls back to 350. A non-numeric value throws, and the catch
            // below turns that into WEBTXN_USAGE_FETCH_FAILED.
            int webTxnLimit = StringUtils.isNotEmpty(webTxnLimitStr) ? Integer.parseInt(webTxnLimitStr) : 350;
            utilizationDTO.setWebTxnLimit(webTxnLimit);
            // The comparison is >=, so hitting the limit exactly already counts. For example, 350
            // used against the default 350 raises the warning.
            if (webTxnUsedCount >= webTxnLimit) {
                showLimitExceededWarning = true;
                // This category's label comes from a resource key. The other categories pass
                // literal English text to FormatUtil.getString.
                limitExceededResources.add(FormatUtil.getString("am.mg.help.normalgroup.component4.text"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("[APMInsightService] : [getAppUtilizationInfo] Unable to fetch usage count for Web Transactions for ApplicationID :: " + applicationId + " :: Exception :: " + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.WEBTXN_USAGE_FETCH_FAILED);
        }

        try/*Background Transactions*/ {
            Map allBgtTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, true);
            int bgtTxnUsedCount = allBgtTxnsInfo != null ? allBgtTxnsInfo.size() : 0;
            utilizationDTO.setBgtTxnUsedCount(bgtTxnUsedCount);
            String bgTxnLimitStr = DBUtil.getGlobalConfigValue("am.apminsight.bgtransactions.limit");
            // Background transactions default to 300 when the config value is empty.
            int bgTxnLimit = StringUtils.isNotEmpty(bgTxnLimitStr) ? Integer.parseInt(bgTxnLimitStr) : 300;
            utilizationDTO.setBgtTxnLimit(bgTxnLimit);
            if (bgtTxnUsedCount >= bgTxnLimit) {
                showLimitExceededWarning = true;
                limitExceededResources.add(FormatUtil.getString("Background Transactions"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("[APMInsightService] : [getAppUtilizationInfo] Unable to fetch usage count for Background Transactions for ApplicationID :: " + applicationId + " :: Exception :: " + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.BGTXN_USAGE_FETCH_FAILED);
        }

        try/*Database Operations*/ {
            Map allDBOperationInfo = APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_NAME_VS_ID");
            int dboUsedCount = allDBOperationInfo != null ? allDBOperationInfo.size() : 0;
            utilizationDTO.setDboUsedCount(dboUsedCount);
            String dbOpnsLimitStr = DBUtil.getGlobalConfigValue("am.apminsight.dboperations.limit");
            // Database operations default to 500.
            int dbOpnsLimit = StringUtils.isNotEmpty(dbOpnsLimitStr) ? Integer.parseInt(dbOpnsLimitStr) : 500;
            utilizationDTO.setDboLimit(dbOpnsLimit);
            if (dboUsedCount >= dbOpnsLimit) {
                showLimitExceededWarning = true;
                limitExceededResources.add(FormatUtil.getString("Database Operations"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("[APMInsightService] : [getAppUtilizationInfo] Unable to fetch usage count for Database Operations for ApplicationID :: " + applicationId + " :: Exception :: " + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.DB_USAGE_FETCH_FAILED);
        }

        try/*Exceptions*/ {
            Map allExceptions = APMInsightDBUtil.getAllExceptionsByApp(applicationId, "EXCEPTION_INFO_MAP_NAME_VS_ID");
            int excUsedCount = allExceptions != null ? allExceptions.size() : 0;
            utilizationDTO.setExcUsedCount(excUsedCount);
            String excLimitStr = DBUtil.getGlobalConfigValue("am.apminsight.exceptions.limit");
            // Exceptions default to 150.
            int excLimit = StringUtils.isNotEmpty(excLimitStr) ? Integer.parseInt(excLimitStr) : 150;
            utilizationDTO.setExcLimit(excLimit);
            if (excUsedCount >= excLimit) {
                showLimitExceededWarning = true;
                limitExceededResources.add(FormatUtil.getString("Exceptions"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("[APMInsightService] : [getAppUtilizationInfo] Unable to fetch usage count for Exceptions for ApplicationID :: " + applicationId + " :: Exception :: " + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.EXCEP_USAGE_FETCH_FAILED);
        }

        try/*Components*/ {
            Map allComponentsInfo = APMInsightDBUtil.getComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
            int compUsedCount = allComponentsInfo != null ? allComponentsInfo.size() : 0;
            String compLimitStr = DBUtil.getGlobalConfigValue("am.apminsight.components.limit");
            // Components default to 200. In this block both setters run only after the limit is
            // parsed, so a bad config value leaves the used count unset too.
            int compLimit = StringUtils.isNotEmpty(compLimitStr) ? Integer.parseInt(compLimitStr) : 200;
            utilizationDTO.setCompUsedCount(compUsedCount);
            utilizationDTO.setCompLimit(compLimit);
            if (compUsedCount >= compLimit) {
                showLimitExceededWarning = true;
                limitExceededResources.add(FormatUtil.getString("Components"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("[APMInsightService] : [getAppUtilizationInfo] Unable to fetch usage count for Components for ApplicationID :: " + applicationId + " :: Exception :: " + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.COMP_USAGE_FETCH_FAILED);
        }
        
        try/*App Parameters*/ {
            Map allAppParameters = APMInsightDBUtil.getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_NAME_VS_ID");
            int appparamsUsedCount = allAppParameters != null ? allAppParameters.size() : 0;
            utilizationDTO.setAppParamsUsedCount(appparamsUsedCount);
            String appParamLimitStr = DBUtil.getGlobalConfigValue("am.apminsight.appparameters.limit");
            // App parameters default to 50.
            int appParamLimit = StringUtils.isNotEmpty(appParamLimitStr) ? Integer.parseInt(appParamLimitStr) : 50;
            utilizationDTO.setAppParamsLimit(appParamLimit);
            if (appparamsUsedCount >= appParamLimit) {
                showLimitExceededWarning = true;
                limitExceededResources.add(FormatUtil.getString("App Parameters"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("[APMInsightService] : [getAppUtilizationInfo] Unable to fetch usage count for App Parameters for ApplicationID :: " + applicationId + " :: Exception :: " + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.APPPARAM_USAGE_FETCH_FAILED);
        }
        
        // Labels are joined with bare commas. For example, web transactions at 360/350 and
        // exceptions at 150/150 give the label for web transactions followed by ",Exceptions".
        // When nothing reaches its limit, the warning fields keep the DTO's defaults.
        if (showLimitExceededWarning) {
            String limitExceededResourcesStr = String.join(",", limitExceededResources);
            utilizationDTO.setShowLimitExceededWarning(true);
            utilizationDTO.setLimitExceededResources(limitExceededResourcesStr);
        }
        return utilizationDTO;
    }

    /**
     * Stores "true" under a key suffixed with the resource id. getAllData checks that same key
     * before it computes the old-agent flags. appOrIns only appears in the log message.
     */
    public void dismissOldAgentUpgradeMsg(String appOrIns, Long resourceId) throws APMAPIException {
        try {
            DBUtil.insertOrUpdateGlobalConfigValue("am.apminsight.hide.oldagent.msg." + resourceId, "true");
        } catch (Exception e) {
            AMLog.debug("[APMInsightService] : [dismissOldAgentUpgradeMsg] Error occured while updating the " + appOrIns + "-" + resourceId + " hide global config key. Error Message: " + e.getMessage());
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.AGENT_DISMISS_ALERT_FAILED);
        }
    }

    /**
     * Builds the detail DTO for one application or instance. On the admin server it is fetched
     * whole from the managed server that owns the resource. Otherwise it is assembled locally from
     * agent rows, upgrade rules, utilization, managed state and scheduled upgrade time. Both paths
     * end by stamping the current system time.
     */
    public APMInsightDTO getAllData(APMUser apmUser, String appOrIns, Long resourceId) throws APMAPIException {
        APMInsightDTO dto = new APMInsightDTO();
        if (EnterpriseUtil.isAdminServer()) {
            Map masProps = null;
            try {
                // Looks up the managed server's properties for the resource id. When none is
                // found, the DTO stays empty apart from the system time set at the end.
                masProps = CommDBUtil.getDistributedServer(resourceId.intValue());
                if (masProps != null) {
                    String getAllDataURL = new StringBuffer(APMINSIGHT_V3_URI).append(appOrIns).append("/").append(resourceId.toString()).append("/info").toString();
                    org.json.JSONObject response = ApmInsightProxyUtil.connectToMAS(masProps, getAllDataURL);
                    if (response != null && response.has("data") && response.get("data") != null) {
                        org.json.JSONObject data = (org.json.JSONObject) response.get("data");
                        if (data != null && data.has("data")) {
                            org.json.JSONArray infoJSONArray = (org.json.JSONArray) data.get("data");
                            // Only the first element of data.data is read. Jackson maps it onto a
                            // fresh DTO, replacing the empty one.
                            dto = new ObjectMapper().readValue(infoJSONArray.getJSONObject(0).toString(), APMInsightDTO.class);
                        }
                    }
                }
            } catch (Exception e) {
                AMLog.debug("[APMInsightService] : [getAllData] Error occured while obtaining the details for monitors data from Managed Server:" + e.getMessage());
                e.printStackTrace();
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.APPINFO_AAM_TO_MAS_FETCH_FAILED);
            }
        } else {
            // The retention-period config value must hold an integer, because Integer.parseInt has
            // no fallback here.
            dto.setRetentionPeriod(Integer.parseInt(DBUtil.getGlobalConfigValue("am.apminsight.rawdata.retentionperiod")));
            String requestUserRole = apmUser.getRole();
            // The upgrade permission is only computed for instances with a non-null id and for
            // ADMIN or DELEGATEDADMIN. Those roles are matched by exact uppercase strings here,
            // not case-insensitively.
            if (!EnterpriseUtil.isAdminServer() && Arrays.asList("ADMIN", "DELEGATEDADMIN").contains(requestUserRole) && !appOrIns.equals(APMINSIGHT_APP_API) && resourceId != null) {
                dto.setAgentUpgradeAllowed(InsightUtilApi.isAgentUpdateAllowed(resourceId));
            }
            List<APMInsightDTO> agentDetails = insightDAO.getAgentDetails(appOrIns, resourceId);
            // Each agent row overwrites the same DTO fields, so when several rows come back the
            // values of the last row are the ones returned.
            for (APMInsightDTO agentDetailDTO : agentDetails) {
                String agentType = agentDetailDTO.getAgentType();
                float agentVersion = agentDetailDTO.getAgentVersion();
                // The agent type must name an InstanceType constant exactly, because Enum.valueOf
                // throws for anything else.
                float currentAgentVersion = InstanceType.valueOf(agentType).getCurrentAgentVersion();
                dto.setAgentType(agentType);
                dto.setAgentVersion(agentVersion);
                boolean isDeprecated_Java_Version = isDeprecatedJavaVersionUsed(agentType, appOrIns, resourceId);
                // Upgrade and service update alerts are skipped once the message has been dismissed
                if(!DBUtil.getGlobalConfigValueasBoolean("am.apminsight.hide.oldagent.msg." + resourceId)) {
                    // These fixed thresholds mark an agent as old regardless of upgrade
                    // properties. For example, JAVA 2.3 or DOTNET 2.5 is old, while RUBY 1.2 falls
                    // through to the else branch.
                    if(("JAVA".equalsIgnoreCase(agentType) && agentVersion <= 2.3) || ("DOTNET".equalsIgnoreCase(agentType) && agentVersion <= 2.54) || ("RUBY".equalsIgnoreCase(agentType) && agentVersion <= 1.1)) {
                        dto.setOldAgent(true);
                    } else {
                        boolean isAgentFileExists = APMInsightServerUtil.isAgentFileExists(agentType);
                        // The property name lowercases the agent type and turns underscores into
                        // dots. For example, a type "AB_CD" looks up "upgrade.ab.cd", and a
                        // missing property yields the sentinel -1.
                        String propName = new StringBuffer("upgrade.").append(agentType.replace("_", ".").toLowerCase()).toString();
                        float agentUpgradeSupportedVersion = Float.valueOf(ApmReferencedUtil.agentVersionProps.getProperty(propName, "-1"));
                        // The ternary binds looser than &&. When the agent file exists and a
                        // supported version is configured, the agent is compared with that
                        // version, and otherwise with the enum's current version. Separately, a
                        // deprecated Java runtime always sets the flag. For example, version 4.0
                        // with a configured 5.2 and the file present is flagged.
                        if((isAgentFileExists && agentUpgradeSupportedVersion != -1 ? agentVersion < agentUpgradeSupportedVersion : agentVersion < currentAgentVersion) || isDeprecated_Java_Version){
                            dto.setOldLicensedAgent(true);
                        }
                    }
                    try {
                        // The service-update alert applies to types starting with "PHP" or equal
                        // to "python" (any case), and only when an update is available and the
                        // recorded service version is not "0.0". Errors here are only logged, so
                        // the rest of the DTO is still built.
                        InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(agentDetailDTO.getResourceId());
                        if((agentType.startsWith("PHP") || "python".equalsIgnoreCase(agentType)) && APMInsightUtil.isServiceUpdateAvilable(iInfo) && !iInfo.getServiceVersion().equals("0.0")) {
                            dto.setServiceUpdateAlert(true);
                        }
                    } catch (Exception e) {
                        AMLog.debug("[APMInsightService] [getAllData] :: Error while fetching Instance Info");
                        e.printStackTrace();
                    }
                }
                // These two fields are set whether or not the message was dismissed. The service
                // version defaults to "-1" when the property is missing.
                String newServiceversion = ApmReferencedUtil.agentVersionProps.getProperty("service", "-1");
                dto.setCurrentServiceVersion(newServiceversion);
                dto.setCompatibleAgentVersion(currentAgentVersion);
            }
            // Utilization failures propagate as their own APMAPIException codes and abort the
            // whole request.
            APMInsightUtilizationDTO utilizationInfo = getAppUtilizationInfo(appOrIns, resourceId);
            dto.setUtilizationInfo(utilizationInfo);
            AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(resourceId, appOrIns.equals(APMINSIGHT_APP_API) ? ResourceType.APPLICATION : ResourceType.INSTANCE);
            dto.setManaged(availabilityHealthInfo.getManagedState());
            // Only instances carry a scheduled upgrade time, and an uncached time is sent as an
            // empty string.
            if(!appOrIns.equals(APMINSIGHT_APP_API)) {
                String scheduledTime = APMInsightUtil.getUpdateScheduleTimeFromCache(resourceId);
                dto.setAgentUpgradeScheduledTime(scheduledTime != null ? scheduledTime : "");
            }
        }
        // Runs on both branches, so it replaces any system time that came back from a managed
        // server. The time is formatted in the JVM's default time zone with US month names, as
        // two-digit day, short month, four-digit year and 24-hour time.
        Date sysTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        dto.setSystemTime(formatter.format(sysTime));
        return dto;
    }

    /**
     * Method isDeprecatedJavaVersionUsed to check if agent have less than java 1.8 version.
     */
    public boolean isDeprecatedJavaVersionUsed(String agentType, String appOrIns, Long resourceId) {
        // Only JAVA agents looked up as instances ("ins", any case) are checked, and every other
        // combination returns false.
        try {
            if(!"JAVA".equalsIgnoreCase(agentType) || !"ins".equalsIgnoreCase(appOrIns)) {
                return false;
            }
            JSONObject agentEnvInfo = APMInsightServerUtil.getEnvironmentalVariables(resourceId);
            String javaVersion = (String) agentEnvInfo.get("Java Version");
            // Splits the reported runtime version on dots and compares its first two numbers. For
            // example, "1.7.0_80" gives 1 and 7 and returns true, "1.8.0_202" gives 1 and 8 and
            // returns false, and "17" gives 17 with minor 0 and returns false.
            String[] versionComponents = javaVersion.split("\\.");
            int majorVersion = Integer.parseInt(versionComponents[0]);
            int minorVersion = versionComponents.length > 1 ? Integer.parseInt(versionComponents[1]) : 0;
            // A missing "Java Version" entry, or a first or second part that is not a plain
            // integer, throws into the catch below and is treated as not deprecated.
            return (majorVersion < 1 || (majorVersion == 1 && minorVersion < 8));
        } catch (Exception e) {
            AMLog.debug("Exception while fetching Java Version for the resource ID" + resourceId + e);
            return false;
        }
    }

    /**
     * Recognises only "hideAgentConfigAlert", which stores "false" for the alert flag that
     * getCacheInfoforHome reports to admins. Any other type returns false without touching config.
     */
    public boolean updateConfig(String configType) throws APMAPIException {
        boolean status = false;
        if("hideAgentConfigAlert".equals(configType)){
            try {
                DBUtil.insertOrUpdateGlobalConfigValue("apminsight.agentconfig.profile.PPM.alert", "false");
                status = true;
            } catch (Exception e){
                e.printStackTrace();
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
            }
        }
        return status;
    }

    /**
     * "applications" (any case) selects the applications suffix and anything else selects
     * instances. Passing false makes getInfo return the flat totals rather than the nested cache
     * shape.
     */
    public Map<String, Object> getAPMInsightInfo(String resourceName, APMUser apmUser) throws APMAPIException {
        String urlSuffix = resourceName.equalsIgnoreCase("applications") ? "info/applications" : "info/instances";
        return getInfo( resourceName,  apmUser, urlSuffix,false);
    }

    /**
     * Gathers the home-page payload: the view, the alert flag for admin roles, config values and
     * user preference. It then merges in getInfo's cache-shaped data under its own keys.
     */
    public Map<String, Object> getCacheInfoforHome(APMUser apmUser) throws APMAPIException {
        Map<String, Object> responseObject = new HashMap<>();
        String resourceName = getUserDefinedView();
        // getUserDefinedView can return an empty value from the legacy config, so "instances" is
        // the last fallback.
        resourceName = StringUtils.isNotEmpty(resourceName) ? resourceName : "instances";
        // Only ADMIN, ENTERPRISEADMIN and DELEGATEDADMIN (any case) receive "agentConfigAlert".
        // For other roles the key is absent, not false.
        if("ADMIN".equalsIgnoreCase(apmUser.getRole()) || "ENTERPRISEADMIN".equalsIgnoreCase(apmUser.getRole()) || "DELEGATEDADMIN".equalsIgnoreCase(apmUser.getRole())){
            responseObject.put("agentConfigAlert", DBUtil.getGlobalConfigValueasBoolean("apminsight.agentconfig.profile.PPM.alert"));
        }
        responseObject.put("mode_selected", DBUtil.getGlobalConfigValue("APMINSIGHTVIEW"));
        responseObject.put("retentionPeriod", Integer.parseInt(DBUtil.getGlobalConfigValue("am.apminsight.rawdata.retentionperiod")));
        responseObject.put("insightURI", "/api/v2/apminsight/");
        responseObject.put("user_pref", APMInsightServerUtil.getUserPreference());
        // putAll runs last, so any key that getInfo also produced would replace the value put
        // above.
        responseObject.putAll(getInfo(resourceName, apmUser, "home/cache",true));
        return responseObject;
    }

    /**
     * Prefers the JSON user preference and falls back to the legacy APMINSIGHTVIEW value only when
     * the preference is empty. That legacy value is returned as stored, even when it is empty.
     */
    public static String getUserDefinedView() {
        String viewToReturn = "instances";
        String newJsonConfif=DBUtil.getGlobalConfigValue("am.apminsight.home.user-pref");
        if(com.calvodex.apminsight.common.util.StringUtils.isEmptyString(newJsonConfif)) return DBUtil.getGlobalConfigValue("APMINSIGHTVIEW");
        JSONParser jParser = new JSONParser();
        try {
            JSONObject definedView = (JSONObject) jParser.parse(newJsonConfif);
            // A preference without "groupTypeView", or one that fails to parse, yields
            // "instances". For example {"groupTypeView":"applications"} yields "applications".
            viewToReturn = Objects.toString(definedView.get("groupTypeView"), viewToReturn);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return viewToReturn;
    }

    /**
     * Produces status totals for the home page or the info endpoints. The admin server sums them
     * over every reachable managed server, while other servers compute them from local data
     * filtered to the user's instances. With isCacheInfo the totals are nested under
     * "monitorsMetaData" beside "applicationsCount", and otherwise the totals themselves are
     * returned.
     */
    public Map<String, Object> getInfo(String resourceName, APMUser apmUser, String urlSuffix, boolean isCacheInfo) throws APMAPIException {
        Map<String, Object> responseObject = new HashMap<>();
        Map<String, Object> dataObject = new HashMap<>();
        int downcount = 0;
        int instances = 0;
        int hosts = 0;
        int unmanaged = 0;
        int upcount = 0;
        int unlicensedInstances = 0;
        int errors = 0;
        int applicationsCount = 0;
        boolean isAnyMASDown = false;
        try {
            // Each managed server is handled in its own try, so one failing server is logged and
            // skipped rather than failing the whole request.
            if (EnterpriseUtil.isAdminServer()) {
                List<String> downMasList = new ArrayList<>();
                List allDistrServerDetails = APMInsightServerUtil.getDistributedAPMInsightServers();
                Map dispNameCacheMap = new HashMap();
                for (Object dServerAsObj : allDistrServerDetails) {
                    try {
                        Map serverProp = (Map) dServerAsObj;
                        // Only servers whose SERVERSTATUS is exactly "1" and whose STATE is
                        // exactly "1000" are queried. Every other server is recorded in
                        // downMasList by display name.
                        if ("1".equals((serverProp).get("SERVERSTATUS")) && "1000".equals((serverProp).get("STATE"))) {
                            String url = new StringBuilder(APMINSIGHT_V3_URI).append(urlSuffix).toString();
                            org.json.JSONObject response = ApmInsightProxyUtil.connectToMAS(serverProp, url);
                            // The reply's data.data[0] holds the totals. A reply without "data" is
                            // only logged, while a malformed one throws into the per-server catch.
                            if (response.has("data") && response.getJSONObject("data").getJSONArray("data") != null && response.getJSONObject("data").getJSONArray("data").getJSONObject(0) != null) {

                                org.json.JSONObject responseData = response.getJSONObject("data").getJSONArray("data").getJSONObject(0);

                                if (isCacheInfo) {
                                    // applicationsCount sits at the top level of a cache reply, so
                                    // it is read before responseData is replaced by the nested
                                    // monitorsMetaData object.
                                    applicationsCount = responseData.has("applicationsCount") ? applicationsCount + responseData.getInt("applicationsCount") : applicationsCount;
                                    if (responseData.has("monitorsMetaData")) {
                                        responseData = responseData.getJSONObject("monitorsMetaData");
                                    }
                                }

                                // Each counter adds the server's value when the key is present and
                                // otherwise keeps the running total. For example, downcount 2 from
                                // one server and 3 from another give 5, and a server without the
                                // key adds nothing.
                                downcount = responseData.has("downcount") ? downcount + responseData.getInt("downcount") : downcount;
                                instances = responseData.has("instances") ? instances + responseData.getInt("instances") : instances;
                                hosts = responseData.has("hosts") ? hosts + responseData.getInt("hosts") : hosts;
                                unmanaged = responseData.has("unmanaged") ? unmanaged + responseData.getInt("unmanaged") : unmanaged;
                                upcount = responseData.has("upcount") ? upcount + responseData.getInt("upcount") : upcount;
                                unlicensedInstances = responseData.has("unlicensedInstances") ? unlicensedInstances + responseData.getInt("unlicensedInstances") : unlicensedInstances;
                                errors = responseData.has("errors") ? errors + responseData.getInt("errors") : errors;
                                // Display names from all servers go into one map, so a later
                                // server's entry replaces an earlier one with the same key.
                                if (responseData.has("displayNameCache")) {
                                    org.json.JSONObject dispNameJson = responseData.getJSONObject("displayNameCache");
                                    dispNameJson.keys().forEachRemaining(key -> {
                                        try {
                                            String resIdKey = key.toString();
                                            dispNameCacheMap.put(resIdKey, dispNameJson.get(resIdKey));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                }
                            } else {
                                AMLog.debug("APMInsightService :: getInfo :: got an Empty response while communicating with MAS :: " + serverProp.get("DISPLAYNAME")); 
                            }
                        } else {
                            isAnyMASDown = true;
                            downMasList.add(serverProp.get("DISPLAYNAME").toString());
                        }
                    } catch (Exception e) {
                        AMLog.debug("APMInsightService :: getInfo :: Exception occurred while fetching info data from the Managed server :: server-info => " + dServerAsObj.toString() + " :: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                // The summed unlicensedInstances value is not part of the response.
                responseObject.put("downcount", downcount);
                responseObject.put("instances", instances);
                responseObject.put("hosts", hosts);
                responseObject.put("unmanaged", unmanaged);
                responseObject.put("upcount", upcount);
                responseObject.put("errors", errors);
                responseObject.put("displayNameCache", dispNameCacheMap);

                // Only the cache shape reports which managed servers were skipped.
                if (isCacheInfo) {
                    dataObject.put("monitorsMetaData", responseObject);
                    dataObject.put("applicationsCount", applicationsCount);
                    dataObject.put("isAnyMASDown", isAnyMASDown);
                    dataObject.put("downMasList", downMasList);
                } else {
                    dataObject = responseObject;
                }
            } else {
                // Outside the admin server, the user's API key selects the instance ids that the
                // counts are restricted to.
                String apiKey = UserUtil.getAPIKeyForUser(apmUser.getName());
                Long[] userSpecificInstanceIds = getUserSpecificIds(apiKey);
                responseObject = getMonitorMetaData(resourceName, userSpecificInstanceIds);
                if (isCacheInfo) {
                    // The application count is the size of the application-id list resolved from
                    // the user's instance ids.
                    dataObject.put("applicationsCount", ApmReferencedClientUtil.getAppIdsForInsIds(new Vector<>(Arrays.asList(userSpecificInstanceIds))).size());
                    dataObject.put("monitorsMetaData", responseObject);
                } else {
                    dataObject = responseObject;
                }
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightService] : [getInfo] :: Exception occurred while fetching info data " + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
        return dataObject;
    }

    /**
     * Counts hosts, instances and status totals for the user's instances from the cached
     * application info. Status counts run over application ids or instance ids depending on
     * resourceName, while hosts and instances are always instance-based.
     */
    private JSONObject getMonitorMetaData(String resourceName, Long[] userSpecificInstanceIds) throws APMAPIException {
        ResourceType resourceType = resourceName.equalsIgnoreCase("applications") ? ResourceType.APPLICATION : ResourceType.INSTANCE;
        JSONObject dataObj = new JSONObject();
        try {
            List<Long> totalAppIds = new ArrayList<Long>();
            List<Long> totalInsIds = new ArrayList<Long>();
            Set<String> hostList = new HashSet<String>();
            // When no application info is cached, "hosts" and "instances" are left out of the
            // result, and the status counts all come out 0.
            Map<Long, ApplicationInfo> infoMap = APMInsightDBUtil.getAllApplicationInfo();
            if (infoMap != null && !infoMap.isEmpty()) {
                infoMap.forEach((appId, appInfo) -> {
                    Long[] insIds = APMInsightDBUtil.getInstanceIdsForAppId(appId);
                    for (Long insId : insIds) {
                        // Only instances present in the user's id array are kept. Their
                        // application is added once, but each kept instance is added every time it
                        // matches.
                        if (ArrayUtils.contains(userSpecificInstanceIds, insId)) {
                            if (!totalAppIds.contains(appId)) {
                                totalAppIds.add(appId);
                            }
                            totalInsIds.add(insId);
                            // Host names come from the whole application's "hosts" map. As a
                            // result every host of an application with at least one permitted
                            // instance is counted, and the set removes repeats.
                            JSONObject appDataAsJson = appInfo.getDataAsJSON(false);
                            HashMap<String, String> insHostList = (HashMap<String, String>) appDataAsJson.get("hosts");
                            for (Object host : insHostList.keySet()) {
                                hostList.add(host.toString());
                            }
                        }
                    }
                });
                // "instances" is the length of the user's id array rather than the number matched
                // against cached applications.
                int hostCount = hostList.size();
                int instanceCount = userSpecificInstanceIds.length;
                dataObj.put("hosts", hostCount);
                dataObj.put("instances", instanceCount);
            }
            // Unmanaged ids are counted only as unmanaged. Managed ids count as up when AVAILABLE
            // and as down when NOTAVAILABLE, and any other availability lands in neither. For
            // example, three instances with one unmanaged, one available and one unavailable give
            // 1, 1 and 1.
            int unManagedCount = (int) (resourceType.equals(ResourceType.APPLICATION) ? totalAppIds : totalInsIds).stream().filter(resId -> InsightUtilApi.isUnManaged(resId)).count();
            int upStatusCount = (int) (resourceType.equals(ResourceType.APPLICATION) ? totalAppIds : totalInsIds).stream().filter(resId -> !InsightUtilApi.isUnManaged(resId) && AttributeAndThresholdAPI.getAvailability(resId, resourceType).equals(AvailabilityState.AVAILABLE)).count();
            int downCount = (int) (resourceType.equals(ResourceType.APPLICATION) ? totalAppIds : totalInsIds).stream().filter(resId -> !InsightUtilApi.isUnManaged(resId) && AttributeAndThresholdAPI.getAvailability(resId, resourceType).equals(AvailabilityState.NOTAVAILABLE)).count();
            dataObj.put("unmanaged", unManagedCount);
            dataObj.put("upcount", upStatusCount);
            dataObj.put("downcount", downCount);
            // Errors are always reported as 0 on this path, unlike the summed value on the admin
            // server.
            dataObj.put("errors", 0);
            dataObj.put("displayNameCache", APMInsightServerUtil.getAPMiDisplayNames());
        } catch (Exception e) {
            AMLog.debug("[APMInsightService] : [getMonitorMetaData] :: Exception occurred while fetching info meta data from the server" + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
        return dataObj;
    }

    /**
     * An empty view defaults to "instances". The stored value is replaced only when it differs
     * ignoring case, so the returned map holds "result" = "success" only when a write happened and
     * is empty otherwise.
     */
    public Map<String, String> updateApmView(String view) throws APMAPIException {
        Map<String, String> result = new HashMap<>();
        String selectedView = StringUtils.isNotEmpty(view) ? view : "instances";
        String oldview = DBUtil.getGlobalConfigValue("APMINSIGHTVIEW");
        if(!selectedView.equalsIgnoreCase(oldview)) {
            try {
                DBUtil.updateGlobalConfigValue("APMINSIGHTVIEW",selectedView);
                result.put("result","success");
            } catch (Exception e) {
                e.printStackTrace();
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
            }
        }
        return result;
    }

    /**
     * Resolves the instance ids the user behind an API key may see. An empty key logs a warning
     * and returns null instead of an array.
     */
    public static Long[] getUserSpecificIds(String apiKey) throws APMAPIException {
        String usrSpecificResIdsString = "";
        if(StringUtils.isNotEmpty(apiKey)){
            // For privileged keys, the user's assigned resource ids become a CSV filter, extended
            // with the instance ids of any assigned applications. For example, assigned "10,11"
            // whose applications hold instances "20,21" gives "10,11,20,21".
            if(Constants.isPrivilegedUserFromAPIKey(apiKey)){
                long userId = Long.parseLong(DBUtil.getUserIDForAPIKey(apiKey));
                usrSpecificResIdsString = com.calvodex.apminsight.common.util.StringUtils.getAsCSV(Constants.getUserResourceID(String.valueOf(userId)).toArray(), false);
                String usrSpecificInsIdsString = APMInsightServerUtil.getInsIdsForAppFromResources(usrSpecificResIdsString);
                if(!usrSpecificInsIdsString.isEmpty()){
                    usrSpecificResIdsString += ","+usrSpecificInsIdsString;
                }
                // A privileged user with nothing assigned gets an empty array without querying.
                if(StringUtils.isEmpty(usrSpecificResIdsString)){
                    return new Long[0];
                }
            }
            // Keeps only instance-type ids within the CSV filter. For keys that are not privileged
            // the filter argument stays empty, and what that selects is decided inside
            // DBUtil.getResourceIdForType.
            try {
                return DBUtil.getResourceIdForType(new String[]{ResourceType.INSTANCE.getName()}, usrSpecificResIdsString);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
            }
        } else {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "APMINsightService :: getUserSpecificIds ::  Unable to find the user specific apminsight instance ids");
            return null;
        }
    }

    /**
     * Edits appInfo in place so that its "instances" map, "instance_ids" and "instance_count"
     * cover only ids in userSpecificIds. For example, keys "5","6","7" with user ids {5,7,9} leave
     * instances 5 and 7 and a count of 2. The order of instance_ids follows the HashSet, not the
     * input.
     */
    public static void removeUnAuthorizedinstancesForApplication(JSONObject appInfo, Long[] userSpecificIds) {
        // json-simple's JSONObject extends HashMap, so a parsed nested object can be cast to
        // HashMap. Its keys arrive as strings.
        HashMap<Object, JSONObject> instances = (HashMap<Object, JSONObject>) appInfo.get("instances");
        HashSet<Long> userSpecificIdsSet = new HashSet<>();
        userSpecificIdsSet.addAll(Arrays.asList(userSpecificIds));
        // The keys are copied first because the loop removes and re-inserts entries. Re-keying
        // them as Long lets them compare equal to the Long user ids below.
        HashSet keys = new HashSet(instances.keySet());
        for (Object key : keys) {
            JSONObject temp = instances.get(key);
            instances.remove(key);
            instances.put(Long.parseLong(key.toString()), temp);
        }
        // After this, the set holds only ids that are both permitted and present in the
        // application, which is what becomes instance_ids.
        userSpecificIdsSet.retainAll(instances.keySet());
        Set nonUserSpecificIdsSet = new HashSet(instances.keySet());
        nonUserSpecificIdsSet.removeAll(userSpecificIdsSet);
        for (Object key : nonUserSpecificIdsSet) {
            instances.remove(key);
        }
        JSONArray instancesIdsArray = new JSONArray();
        for (Long l : userSpecificIdsSet) {
            instancesIdsArray.add(l);
        }
        appInfo.put("instance_ids", instancesIdsArray);
        appInfo.put("instance_count", userSpecificIdsSet.size());
    }

    /**
     * Collects the application or instance list for a time period from every active managed
     * server, keeping only what the requesting user may see. The result is wrapped as {"data":
     * [...]}.
     */
    public JSONObject fetchMonitorsFromManagedServers(String app_or_ins, String timePeriod, APMUser apmUser) throws APMAPIException {
        String apiKey = "";
        JSONArray allAppData = new JSONArray();
        if (StringUtils.isNotEmpty(apmUser.getName())) {
            // The API key is read from the user's properties under "APIKEY" or else "apikey". It
            // stays empty when the user is unknown or has no name.
            Properties prop = DBUtil.getUserInfo(apmUser.getName());
            if (prop != null) {
                apiKey = prop.getProperty("APIKEY", prop.getProperty("apikey", ""));
            }
        }
        try {
            // Values other than "ins" use the application path. The filtering further down treats
            // only "app" as applications and everything else as instances.
            String url = new StringBuilder("/api/v2/apminsight/").append(APMINSIGHT_APP_API).append("/").append(timePeriod).toString();
           if (app_or_ins.equals("ins")) {
               url = new StringBuilder("/api/v2/apminsight/").append("ins").append("/").append(timePeriod).toString();
            }
            JSONParser parser = new JSONParser();
            List allDistrServerDetails = APMInsightServerUtil.getDistributedAPMInsightServers();
            AttributePrincipal principal = null;
            // With SSO enabled, the user is passed along in each server's property map under
            // "principal". That key is added to the very maps returned by
            // getDistributedAPMInsightServers.
            if(AMAutomaticPortChanger.isSsoEnabled()){
                principal = (AttributePrincipal) apmUser;
            }
            Long[] userSpecificIds = getUserSpecificIds(apiKey);
            // A set is used for the instance-id membership test. Applications instead go through
            // removeUnAuthorizedinstancesForApplication with the array.
            HashSet<Long> userSpecificIdsSet = new HashSet<Long>(Arrays.asList(userSpecificIds));
            for (Object dServerAsObj : allDistrServerDetails) {
                Map serverProp = (Map) dServerAsObj;
                try {
                    if (((serverProp).get("SERVERSTATUS") != null) && ((serverProp).get("STATE") != null)) {
                        // Unlike getInfo, missing status values are skipped silently here, and
                        // inactive servers are not reported.
                        if ("1".equalsIgnoreCase((String) (serverProp).get("SERVERSTATUS")) && "1000".equalsIgnoreCase((String) (serverProp).get("STATE"))) {
                            if(principal != null){
                                serverProp.put("principal", principal);
                            }
                            org.json.JSONObject appData = ApmInsightProxyUtil.connectToMAS(serverProp, url);
                            if (appData != null && appData.has("data") && appData.get("data") != null) {
                                org.json.JSONObject respData = (org.json.JSONObject) appData.get("data");
                                if (respData != null && respData.has("data")) {
                                    org.json.JSONArray respArr = (org.json.JSONArray) respData.get("data") ;
                                    if (respArr != null) {
                                        // The org.json array is re-parsed into json-simple types
                                        // so that the json-simple helpers and casts below apply.
                                        JSONArray elem = (JSONArray) parser.parse(respArr.toString());
                                        if ("app".equals(app_or_ins)) {
                                            for (int i = 0; i < elem.size(); i++) {
                                                JSONObject applicationData = (JSONObject) elem.get(i);
                                                JSONObject appInfo = null;
                                                if (applicationData != null) {
                                                    appInfo = (JSONObject) applicationData.get("application_info");
                                                    // Trims each application's instance map to the
                                                    // user's instances in place, before the count check
                                                    // that follows.
                                                    removeUnAuthorizedinstancesForApplication(appInfo, userSpecificIds);
                                                }
                                                // Applications left with no permitted instance are
                                                // dropped. The count is compared as trimmed text
                                                // against "0".
                                                if (appInfo != null && !"0".equals(appInfo.get("instance_count").toString().trim())) {
                                                    allAppData.add(applicationData);
                                                }
                                            }
                                        } else {
                                            for (int i = 0; i < elem.size(); i++) {
                                                JSONObject instanceData = (JSONObject) elem.get(i);
                                                if (instanceData != null) {
                                                    JSONObject insInfo = (JSONObject) instanceData.get("instance_info");
                                                    // An instance is kept only when its instance_id,
                                                    // parsed as a long, is among the user's ids.
                                                    if (insInfo != null && userSpecificIdsSet.contains(Long.parseLong(insInfo.get("instance_id").toString()))) {
                                                        allAppData.add(instanceData);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                AMLog.debug("[APMInsightService] [fetchMonitorsFromManagedServers] Improper response received from Managed server Host: " + serverProp.get("HOST") + ", SSL Port: " + serverProp.get("SSLPORT") + ", Displayname: " + serverProp.get("DISPLAYNAME") + ", Server ID: " + serverProp.get("SERVERID") + ". Response received: " + appData);
                            }
                        }
                    }
                } catch (Exception e) {
                    AMLog.debug("[APMInsightService] : [fetchMonitorsFromManagedServers] Exception while fetching the APM Insight monitors from MAS-" + serverProp.get("SERVERNAME") + ".Error Message:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMAPIErrorCodesImpl.INTERNAL_DAO_ERROR);
        }
        JSONObject finalResp = new JSONObject();
        finalResp.put("data", allAppData);
        return finalResp;
    }

    /**
     * Returns the column metrics under "selectedMetrics". Saved metrics are completed with
     * defaults for any missing key, and the defaults are used alone when nothing is saved. For
     * example, saved {a:x} with defaults {a:y, b:z} gives {a:x, b:z}.
     */
    public Map<String, Object> fetchColumnMetrics() throws APMAPIException {
        Map<String, Object> responseObject = new HashMap<>();
        try {
            Properties columnMetrics = APMInsightCommonUtil.readAPMInsightMetricsFromFile();
            Properties defaultMetrics = APMInsightServerUtil.getApmInsightMetrics();
            if(columnMetrics != null){
                for(Object metric: defaultMetrics.keySet()){
                    String name = metric.toString();
                    if(!columnMetrics.containsKey(metric)){
                        columnMetrics.put(name,defaultMetrics.get(metric));
                    }
                }
            } else {
                columnMetrics = defaultMetrics;
            }
            responseObject.put("selectedMetrics", columnMetrics);
        } catch (Exception e) {
            AMLog.debug("[APMInsightService] : [fetchColumnMetrics] Error occured while fetching column metrics. Error Message: " + e.getMessage());
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.COLUMN_METRICS_FETCH_FAILED);
        }
        return responseObject;
    }

    /**
     * Saves the submitted metrics through processMetrics first. Only after that succeeds, and only
     * on the admin server, does it push the admin metrics to all managed servers.
     */
    public void setColumnMetrics(HttpServletRequest request) throws APMAPIException {
        try {
           APMInsightServerUtil.processMetrics(request);
            // The parameter must be "on" or "true" in any case. Any other value, or none, keeps
            // the change on this server.
            if (EnterpriseUtil.isAdminServer() && ("on".equalsIgnoreCase(request.getParameter("apminsight.apply.all.mas")) || "true".equalsIgnoreCase(request.getParameter("apminsight.apply.all.mas")))) {
                APMInsightCommonUtil.syncAdminMetricsToMAS();
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightService] : [setColumnMetrics] Error occured while saving column metrics. Error Message: " + e.getMessage());
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.COLUMN_METRICS_SAVE_FAILED);
        }
    }

    /**
     * Stores a new service-map limit only when it passes APMINSIGHT_CHECK_MAP_LIMIT and differs
     * from the stored one. For example, stored 10 with request "10" writes nothing, while "15"
     * writes 15.
     */
    public void setMapLimit(HttpServletRequest request) throws APMAPIException {
        try {
            // The rejection thrown here is caught by the catch below and rethrown with the same
            // MAP_LIMIT_SAVE_FAILED code.
            if(request.getParameter("limit") == null || !(request.getParameter("limit").matches(APMINSIGHT_CHECK_MAP_LIMIT))){
                AMLog.debug("[APMInsightService] : [setMapLimit] Updating the Service Map limit got failed due to an invalid limit value :: " + request.getParameter("limit"));
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.MAP_LIMIT_SAVE_FAILED);
            }
            String maplimit = request.getParameter("limit");
            // The stored limit must already hold an integer. Otherwise Integer.valueOf throws and
            // the request fails even with a valid new value.
            Integer previousLimit = Integer.valueOf(DBUtil.getGlobalConfigValue("am.apminsight.servicemap.limit"));
            if(!Integer.valueOf(maplimit).equals(previousLimit)) {
                DBUtil.updateGlobalConfigValue("am.apminsight.servicemap.limit", maplimit);
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightService] : [setMapLimit] Error occured while saving map Limit. Error Message: " + e.getMessage());
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.MAP_LIMIT_SAVE_FAILED);
        }
    }

    /**
     * Returns the stored limit under "mapLimit", or "10" when none is stored, which lies inside
     * the range setMapLimit accepts.
     */
    public Map<String, String> fetchServiceMapLimit() throws APMAPIException {
        Map<String, String> result = new HashMap<>();
        String limit = DBUtil.getGlobalConfigValue("am.apminsight.servicemap.limit");
        result.put("mapLimit", StringUtils.isEmpty(limit) ? "10" : limit );
        return result;
    }

    /**
     * Returns the agent's last communication time as text, or "" when none is known. The admin
     * server asks the owning managed server's "/{id}/poll-time" endpoint, and other servers read
     * the cache entry keyed by "AGENT_LAST_COMMUNICATION_TIME" and the id.
     */
    public static String fetchLastCommTime(Long resourceId) throws APMAPIException {
        String lastCommTime = "";
        if(EnterpriseUtil.isAdminServer()) {
            Map masProps = null;
            try {
                masProps = CommDBUtil.getDistributedServer(resourceId.intValue());
                if(masProps != null) {
                    // The instance id directly follows the base path here, with no app or ins
                    // segment.
                    String getAllDataURL = new StringBuffer(APMINSIGHT_V3_URI).append(resourceId.toString()).append("/poll-time").toString();
                    org.json.JSONObject response = ApmInsightProxyUtil.connectToMAS(masProps, getAllDataURL);
                    if (response != null && response.has("data") && response.get("data") != null) {
                        org.json.JSONObject data = (org.json.JSONObject) response.get("data");
                        if (data != null && data.has("data")) {
                            org.json.JSONArray infoJSONArray = (org.json.JSONArray) data.get("data");
                            lastCommTime = infoJSONArray.getString(0);
                        }
                    }
                }
            } catch (Exception e){
                AMLog.debug("[APMInsightService] : [fetchLastCommTime] Unable to fetch the agent's last communicated time for " + resourceId + " from managed server: " + e.getMessage());
                e.printStackTrace();
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.POLL_TIME_FETCH_TO_MAS_FAILED);
            }
        } else {
            try {
                // A missing cache entry is not an error and leaves the result as "".
                Object lastCommTimeCacheVal = APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", resourceId));
                if(lastCommTimeCacheVal != null) {
                    lastCommTime = lastCommTimeCacheVal.toString();
                }
            } catch (Exception e) {
                AMLog.debug("[APMInsightService] : [fetchLastCommTime] Unable to fetch the agent's last communicated time for " + resourceId + ": " + e.getMessage());
                e.printStackTrace();
                throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.POLL_TIME_FETCH_FAILED);
            }
        }
        return lastCommTime;
    }

    /**
     * Copies the uploaded files into the screenshot folder under sanitized names, mails them as
     * attachments, records an audit entry, and then deletes the copies. Storing failures give
     * SCREENSHOT_UPLOAD_FAILED, and mail or audit failures give MAIL_SERVICE_FAILED.
     */
    public static void uploadSnapShot(HttpServletRequest request) throws APMAPIException {
        ArrayList<String> fileList = new ArrayList<>();
        String fromAddress = Constants.EMAIL_ADDRESS;
        String toAddress = request.getParameter("toAddress");
        String ccAddress = request.getParameter("ccAddress") == null ? "" : request.getParameter("ccAddress");
        String subject = request.getParameter("emailSubject") == null ? "" : request.getParameter("emailSubject");
        String description = request.getParameter("emailDescription");
        String destinationFolder = "";
        File dfs;
        try {
            // The folder is created on first use, including any missing parents.
            destinationFolder = AMSecurityUtil.AMFolders.APMINSIGHT_SCREENSHOT.getCanonicalPath().toString();
            dfs = new File(destinationFolder);
            if (!dfs.exists()) {
                dfs.mkdirs();
            }
            ArrayList<UploadedFileItem> uploadedFiles = AMSecurityUtil.getUploadedFilesList(request);
            if(uploadedFiles != null) {
                for (int i = 0; i < uploadedFiles.size(); i++) {
                    UploadedFileItem file = uploadedFiles.get(i);
                    // File names are sanitized before being joined to the folder path, and that
                    // path is what gets attached and later deleted.
                    String destfileName = APMInsightCommonUtil.sanitizeFileName(file.getFileName());
                    String destfilePath = new StringBuffer(destinationFolder).append(File.separator).append(destfileName).toString();
                    fileList.add(destfilePath);
                    File destFile = AMSecurityUtil.getSecureFile(com.adventnet.appmanager.util.AMSecurityUtil.AMFolders.APMINSIGHT_SCREENSHOT, destfileName);
                    FileUtils.copyFile(file.getUploadedFile(), destFile);
                }
            }
        } catch (Exception e) {
            AMLog.debug("APMInsightService :: uploadSnapShot | Exception while Storing the files. Exception=" + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.SCREENSHOT_UPLOAD_FAILED);
        }
        // The resource id is parsed inside this try, so a missing or non-numeric id fails as
        // MAIL_SERVICE_FAILED before any mail is sent.
        try {
            Long instanceID = Long.parseLong(request.getParameter("resourceId"));
            SmtpMailer mailer = new SmtpMailer(fromAddress, toAddress, ccAddress, subject);
            mailer.sendMessage(description, "Success", false, description, 0, null, fileList);
            AuditUtil auditUtil = new AuditUtil();
            // The audit message arguments are the raw "ssCount" and "uploadedFileCount" request
            // parameters, stamped with the current time.
            auditUtil.addChangestoAudit(283, instanceID, "am.apminsight.screenshot.audit.msg", new String[]{request.getParameter("ssCount"), request.getParameter("uploadedFileCount")}, System.currentTimeMillis());
        } catch (Exception e) {
            AMLog.debug("APMInsightService :: uploadSnapShot | Exception while Sending mail to the Server" + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.MAIL_SERVICE_FAILED);
        } finally {
            try {
                for (String filePath : fileList) {
                    FileUtils.deleteQuietly(new File(filePath));
                }
            } catch (Exception e) {
                AMLog.debug("APMInsightService :: uploadSnapShot | Exception while clearing the folders data " + e.getMessage());
            }
        }
    }

    /**
     * Generates the install script for the requested monitor and returns a map holding only
     * "command": a one-line download-and-run command that embeds the server URL, the script name
     * and the license key. Host lookup and missing-file failures get their own codes and localized
     * messages.
     */
    public static Map<String, String> prepareScriptFile(APMInsightAddMonitorDTO addMonitorConfig) throws APMAPIException {
        Map<String, String> scriptData = new HashMap<>();
        try {
            AMLog.debug("APMInsightService::prepareScriptFile "+addMonitorConfig.toString());
            // Only "outputFileName" is used from the returned script data.
            scriptData = APMInsightAddMonitorUtil.checkAndProccedScriptCreation(addMonitorConfig);
        }catch (UnknownHostException e){
            AMLog.debug("APMInsightService::prepareScriptFile Unknown host exception occured while trying to download the file"+e.getMessage());
            String errormsg = FormatUtil.getString("apminsight.addmonitor.downloadfile.unknownhost.meserver");
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.UNKNOWN_HOST_EXCEPTION.getErrorCode(), errormsg);
        } catch(FileNotFoundException e) {
            AMLog.debug("APMInsightService::prepareScriptFile File not found while trying to look up the file in the location"+e.getMessage());
            String errormsg = FormatUtil.getString("apminsight.addmonitor.downloadfile.agent.filenotfound");
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.FILE_NOTFOUND_EXCEPTION.getErrorCode(), errormsg);
        } catch (Exception e){
            AMLog.debug("APMInsightService::prepareScriptFile unknown exception occured while generating the script file"+e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.INTERNAL_SERVER_ERROR);
        }
        Map<String, String> scriptResponse =  new HashMap<>();
        // The "apmHost" entry of the configuration is turned into the base URL that the download
        // path is appended to.
        String hostName = (String)addMonitorConfig.getConfiguration().get("apmHost");
        String apmUrl = APMInsightServerUtil.getAPMHostDetails(hostName);
        String outPutFileName = scriptData.get("outputFileName");
        String parsedOutPutFileName = APMInsightServerUtil.wrapDoubleQuotes(outPutFileName);
        // An operating system string containing "windows" (case-sensitive) gets the PowerShell
        // form, which downloads into the current directory, runs the script with -licensekey, and
        // prints any error. Everything else gets curl, chmod +x and direct execution with the key
        // as an argument.
        if(addMonitorConfig.getOperatingSystem().contains("windows")){
            String outputcmd = new StringBuilder("try { (New-Object System.Net.WebClient).DownloadFile(\"")
                    .append(apmUrl)
                    .append("/resources/insight-script-files/")
                    .append(outPutFileName).append("\", \"$PWD\\")
                    .append(outPutFileName)
                    .append("\");& './")
                    .append(outPutFileName)
                    .append("' -licensekey \"")
                    .append(Constants.getInsightKey()).append("\"")
                    .append(" } catch { Write-Host \"An error occurred: $_\" }").toString();
            scriptResponse.put("command",outputcmd);
        } else {
            // The shell form uses the file name as returned by wrapDoubleQuotes in all three
            // places. The PowerShell form above embeds the raw name inside its own quotes.
            String outputcmd = new StringBuilder("curl -O ").append(apmUrl).append("/resources/insight-script-files/").append(parsedOutPutFileName).append(" && chmod +x ").append(parsedOutPutFileName).append(" && ./").append(parsedOutPutFileName).append(" ").append(Constants.getInsightKey()).toString();
            scriptResponse.put("command",outputcmd);
        }
        return scriptResponse;
    }

    /**
     * Sums transaction event counts over the given applications into one map keyed by event key. A
     * null or empty list gives an empty map on both server kinds.
     */
    private static Map<Integer, Integer> getTxnEventsCount(long startTime, long endTime, Integer timePeriod, JSONObject filterObj, ArrayList<Long> appIds, boolean isKeyTxn) throws Exception {
        Map<Integer, Integer> txnEventCountMap = new HashMap<>();
        if(appIds != null && !appIds.isEmpty()) {
            if(EnterpriseUtil.isAdminServer()) {
                Map<Integer, Integer> eventsCount = new HashMap<>();
                // On the admin server, the result always holds keys 1 and 5, starting at 0, and
                // only those two keys are read from each reply.
                eventsCount.put(1, 0);
                eventsCount.put(5, 0);
                for (Long appId : appIds) {
                    Map masProps = null;
                    try {
                        masProps = CommDBUtil.getDistributedServer(appId.intValue());
                        if (masProps != null) {
                            // The query always carries isKeyTxn. timePeriod is added when present,
                            // and startTime and endTime only when timePeriod is 50 and each is
                            // positive. For example, application 7 with 50, 1000 and 2000 gives
                            // ".../7/txn/events/summary?timePeriod=50&isKeyTxn=false&startTime=1000&endTime=2000".
                            String getTxnDataUrl = new StringBuilder(APMINSIGHT_V3_URI).append(appId.toString()).append("/txn/events/summary")
                                    .append(timePeriod != null ? "?timePeriod=" + timePeriod + "&" : "?").append("isKeyTxn=" + isKeyTxn)
                                    .append((timePeriod != null && timePeriod == 50 && startTime > 0) ? "&startTime=" + startTime : "")
                                    .append((timePeriod != null && timePeriod == 50 && endTime > 0) ? "&endTime=" + endTime : "").toString();
                            org.json.JSONObject response = ApmInsightProxyUtil.connectToMAS(masProps, getTxnDataUrl);
                            if (response != null && response.has("data")) {
                                org.json.JSONObject data = response.getJSONObject("data");
                                if (data.has("data")) {
                                    org.json.JSONArray dataArray = data.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        org.json.JSONObject dataObject = dataArray.getJSONObject(i);
                                        // Every element of the reply array is added in. For
                                        // example, elements {"1":2} and {"1":3,"5":1} give 1 → 5
                                        // and 5 → 1.
                                        if (dataObject.has("1")) {
                                            eventsCount.put(1, eventsCount.get(1) + dataObject.getInt("1"));
                                        }
                                        if (dataObject.has("5")) {
                                            eventsCount.put(5, eventsCount.get(5) + dataObject.getInt("5"));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AMLog.debug("[APMInsightService] : [getAllData] Error occured while obtaining the details for monitors data from Managed Server:" + e.getMessage());
                        e.printStackTrace();
                        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.APPINFO_AAM_TO_MAS_FETCH_FAILED);
                    }
                }
                txnEventCountMap.putAll(eventsCount);
            } else {
                // Locally, all keys from each application's map are merged by addition. For
                // example, {1:2, 5:1} and {1:3} give {1:5, 5:1}.
                for (Long appId: appIds) {
                    Map<Integer, Integer> txnEventCountMapForAppln = ApmReferencedClientUtil.getTxnEventCountForApp(appId, timePeriod, filterObj, isKeyTxn);
                    for (Map.Entry<Integer, Integer> entry : txnEventCountMapForAppln.entrySet()) {
                        int key = entry.getKey();
                        int value = entry.getValue();
                        txnEventCountMap.put(key, txnEventCountMap.getOrDefault(key, 0) + value);
                    }
                }
            }
        }
        return txnEventCountMap;
    }

    /**
     * Builds one entry per application that has events: name, id, the type
     * "APM-Insight-Application" and the converted event list. Applications without events are
     * skipped.
     */
    private static List<Map<String, Object>> getTxnEventDetails(long startTime, long endTime, Integer timePeriod, JSONObject filterObj, ArrayList<Long> appIds, boolean isKeyTxn) throws Exception {
        List<Map<String, Object>> txnEventsList = new ArrayList<>();
        if(appIds != null && !appIds.isEmpty()) {
            if(EnterpriseUtil.isAdminServer()) {
                for (Long appId: appIds) {
                    Map masProps = null;
                    try {
                        masProps = CommDBUtil.getDistributedServer(appId.intValue());
                        if (masProps != null) {
                            // With a timePeriod the query is "?timePeriod=p", then the optional
                            // time bounds, then "&isDetails=true". Without one it starts at
                            // "?isDetails=true". In both cases "&isKeyTxn=" follows last.
                            String getTxnDataUrl = new StringBuilder(APMINSIGHT_V3_URI).append(appId.toString()).append("/txn/events/summary")
                                    .append(timePeriod != null ? "?timePeriod=" + timePeriod : "")
                                    .append((timePeriod != null && timePeriod == 50 && startTime > 0) ? "&startTime=" + startTime : "")
                                    .append((timePeriod != null && timePeriod == 50 && endTime > 0) ? "&endTime=" + endTime : "")
                                    .append(timePeriod != null ? "&isDetails=true" : "?isDetails=true").append("&isKeyTxn=" + isKeyTxn).toString();
                            org.json.JSONObject response = ApmInsightProxyUtil.connectToMAS(masProps, getTxnDataUrl);
                            if (response != null && response.has("data")) {
                                org.json.JSONObject data = response.getJSONObject("data");
                                if (data.has("data")) {
                                    org.json.JSONObject resObj = (org.json.JSONObject) data.getJSONArray("data").get(0);
                                    JSONObject txnDetObj = ApmReferencedClientUtil.convertToJsonSimpleObject(resObj);
                                    // To fetch the applications with more than 0 events, making sure txnEvents are there for a application
                                    JSONArray txnEventDataArray = (JSONArray) txnDetObj.getOrDefault("txnEvents", new JSONArray());
                                    if (txnEventDataArray == null || txnEventDataArray.isEmpty()) {
                                        continue;
                                    }
                                    List<Map<String, Object>> applnTxnEvents = addToMapListfromJSONArray(txnEventDataArray, appId);
                                    Map<String, Object> mgTxnEvents = new HashMap<>();
                                    // The admin server takes the name from the reply's "appName",
                                    // the key that getTxnDataMap writes, and falls back to "" when
                                    // it is absent.
                                    mgTxnEvents.put("name", txnDetObj.getOrDefault("appName", ""));
                                    mgTxnEvents.put("id", appId);
                                    mgTxnEvents.put("type", "APM-Insight-Application");
                                    mgTxnEvents.put("events", applnTxnEvents);
                                    txnEventsList.add(mgTxnEvents);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AMLog.debug("[APMInsightService] : [getAllData] Error occured while obtaining the details for monitors data from Managed Server:" + e.getMessage());
                        e.printStackTrace();
                        throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.APPINFO_AAM_TO_MAS_FETCH_FAILED);
                    }
                }
            } else {
                // Locally, the name comes from the database application info for each application
                // that has events.
                for (Long appId: appIds) {
                    JSONArray txnEventsArr = ApmReferencedClientUtil.getTxnEventDetailsForApp(appId, timePeriod, filterObj, isKeyTxn);
                    if (txnEventsArr.isEmpty()) {
                        continue;
                    }
                    List<Map<String, Object>> applnTxnEvents = addToMapListfromJSONArray(txnEventsArr, appId);
                    Map<String, Object> mgTxnEvents = new HashMap<>();
                    mgTxnEvents.put("name", APMInsightDBUtil.getApplicationInfo(appId).getApplicationName());
                    mgTxnEvents.put("id", appId);
                    mgTxnEvents.put("type", "APM-Insight-Application");
                    mgTxnEvents.put("events", applnTxnEvents);
                    txnEventsList.add(mgTxnEvents);
                }
            }
        }
        return txnEventsList;
    }

    /**
     * Maps the instance ids to their applications, then returns either the per-application detail
     * list or the summed count map, depending on the flag.
     */
    public Object getTxnEventDataForInstances(Vector instanceIds, long startTime, long endTime, Integer timePeriod, JSONObject filterObj, boolean isDetailsNeeded, boolean isKeyTxn) throws Exception {
        ArrayList<Long> appIds = ApmReferencedClientUtil.getAppIdsForInsIds(instanceIds);
        if(isDetailsNeeded) {
            return getTxnEventDetails(startTime, endTime, timePeriod, filterObj, appIds, isKeyTxn);
        } else {
            return getTxnEventsCount(startTime, endTime, timePeriod, filterObj, appIds, isKeyTxn);
        }
    }

    /**
     * Copies each event object into a plain map and tags it with the owning application id.
     */
    private static List<Map<String, Object>> addToMapListfromJSONArray(JSONArray txnEventsArr, Long applicationId) {
        List<Map<String, Object>> txnEventsList = new ArrayList<>();
        for (Object txnEvent: txnEventsArr) {
            JSONObject txnDetail = (JSONObject) txnEvent;
            Map<String, Object> eventDetails = new HashMap<>();
            eventDetails.put("name", (String) txnDetail.get("name"));
            // The id is read as any Number and narrowed to int, which covers the Long values
            // json-simple produces.
            eventDetails.put("id", ((Number) txnDetail.get("id")).intValue());
            eventDetails.put("type", (String) txnDetail.get("type"));
            eventDetails.put("events", (List<JSONObject>) txnDetail.get("events"));
            eventDetails.put("status", (Integer) txnDetail.get("status"));
            eventDetails.put("applicationId", applicationId);
            txnEventsList.add(eventDetails);
        }
        return txnEventsList;
    }

    /**
     * Answers for one application on this server. Detail requests return {"txnEvents", "appName"},
     * and others return the application's count map. Any failure becomes TXN_DATA_FETCH_FAILED.
     */
    public static Map getTxnDataMap(Long resourceId, Integer timePeriod, boolean isDetailsRequest, JSONObject filterObj, boolean isKeyTxn) throws APMAPIException {
        Map respMap = new HashMap();
        try {
            if(isDetailsRequest) {
                JSONArray txnDetailsList = ApmReferencedClientUtil.getTxnEventDetailsForApp(resourceId, timePeriod, filterObj, isKeyTxn);
                respMap.put("txnEvents", txnDetailsList);
                respMap.put("appName", APMInsightDBUtil.getApplicationInfo(resourceId).getApplicationName());
            } else {
                respMap = ApmReferencedClientUtil.getTxnEventCountForApp(resourceId, timePeriod, filterObj, isKeyTxn);
            }
            return respMap;
        } catch (Exception e) {
            AMLog.debug("APMInsightService :: getTxnDataMap | Exception while fetching txn details. Exception=" + e.getMessage());
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.TXN_DATA_FETCH_FAILED);
        }
    }

    /**
     * Runs the inventory query for this server kind and returns its rows as maps of lowercase
     * column name to value. It adds the monitor groups of the returned instances and, on the admin
     * server, the list of managed servers.
     */
    public static Map<String, Object> getInventoryData(APMUser apmUser) throws Exception {
        Set<String> userSpecificIds = new HashSet<>();
        List<HashMap<String, Object>> results = new ArrayList<HashMap<String,Object>>();
        Map<String, Object> totalInventoryData  = new HashMap<String, Object>();
        String sql="";
        // Both queries are built from a named SQL template with EnterpriseUtil.RANGE as the only
        // argument.
        if(EnterpriseUtil.isAdminServer()) {
            sql = SQLQueryAPI.getSQLString("get.apminsight.inventory.ccntralserver", new Object[]{EnterpriseUtil.RANGE});
        } else {
            sql = SQLQueryAPI.getSQLString("get.apminsight.inventory.probeserver", new Object[]{EnterpriseUtil.RANGE});
        }
        PreparedStatement preparedStatement = AMConnectionPool.getPreparedStatement(sql);
        ResultSet resultSet = preparedStatement.executeQuery();
        boolean isPrivilegedUser = Constants.isPrivilegedUserV3API(apmUser.getName(), apmUser.getRole());
        // For users that isPrivilegedUserV3API reports as privileged, their assigned resource ids
        // are collected as trimmed strings and used to filter rows below.
        if(isPrivilegedUser) {
            for (Object userResId : Constants.getUserResourceID(String.valueOf(apmUser.getUserID())).toArray()) {
                if (userResId != null) {
                    userSpecificIds.add(userResId.toString().trim());
                }
            }
        }
        List<String> resIdList = new ArrayList<>();
        try {
            // Get column metadata
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            // A result with more than 50 columns returns an empty map. The finally block still
            // closes the statement on this early return.
            if (columnCount > 50) {
                return totalInventoryData;
            }
            // Column names in lowercase
            String[] columnNames = new String[columnCount];
            // JDBC columns are numbered from 1, so index i is stored at i-1 and read back with i+1
            // below.
            for (int i = 1; i <= columnCount; i++) {
                columnNames[i-1] = metaData.getColumnName(i).toLowerCase();
            }
            // Process the result set
            while (resultSet.next()) {
                String instanceId = resultSet.getString("instance_id");
                String applicationId = resultSet.getString("application_id");
                // For filtered users, a row is kept when either its instance id or its application
                // id is assigned to them.
                if (isPrivilegedUser &&
                        !userSpecificIds.contains(instanceId) &&
                        !userSpecificIds.contains(applicationId)) {
                    continue;
                }
                HashMap<String, Object> row = new HashMap<String, Object>(columnCount);
                // The instance ids collected here are the ones whose monitor groups are looked up
                // after the loop.
                resIdList.add(resultSet.getString("instance_id"));
                for (int i = 0; i < columnCount; i++) {
                    row.put(columnNames[i], resultSet.getObject(i + 1));
                }
                results.add(row);
            }
            if(EnterpriseUtil.isAdminServer()) {
                totalInventoryData.put("masDetails", EnterpriseUtil.getListOfManagedServerInfo());
            }
            totalInventoryData.put("inventoryPrimaryData", results);
            totalInventoryData.put("monitorGroupDetails", MonitorGroupUtil.getMGsOfResource(resIdList.toArray()));
        } catch (Exception e) {
            e.printStackTrace();
            throw new APMAPIException(Response.Status.INTERNAL_SERVER_ERROR, APMInsightErrorCode.INTERNAL_SERVER_ERROR);
        } finally {
            // Closes the result set and statement on every exit from the try, including the early
            // return and the rethrown failure.
            AMConnectionPool.closeResultSetandPrepStmt(resultSet, preparedStatement);
        }	
        return totalInventoryData;
    }
}
