/*
 * Decides whether a privileged user may run a given report action, routing first on the action's
 * URL path and then on its operation name. isUserAllowedToAccessReports maps each known path to
 * one of five checkers. Each checker reads request parameters that name monitor groups, resources,
 * dashboards or schedules, and tests them against what the remote user owns through ClientDBUtil,
 * UserConfigurationUtil and DashboardDAO. Unknown paths and unknown operations are denied, and any
 * exception is printed and also yields a denial.
 */
package com.adventnet.appmanager.utils.client;

import com.adventnet.appmanager.dashboard.dao.DashboardDAO;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.struts.beans.ClientDBUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.iam.security.ActionRule;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

// Checks whether a privileged user may access report actions; users that are not privileged are always allowed.

public class ReportsPrivilegeHandler {

    /**
     * @param request the current request
     * @param actionRule the rule of the requested action
     * @return true if user is authorised to access the url
     */

    public static boolean isUserAllowedToAccessMethodsInAMReportActions(HttpServletRequest request, ActionRule actionRule) {
        // Every failure in the checks, such as a null parameter being split, a non-numeric id or a
        // lookup error, lands in the catch block and denies access.
        try {
            if (Constants.isPrivilegedUser(request)) {
                // The operation name decides which parameters are checked; a null name makes the
                // String switch throw, which the catch turns into false.
                String methodName = actionRule.getOperationValue();
                String userName = request.getRemoteUser();
                String resourceID = null;
                switch (methodName) {
                    case "generateHASnapShotReport":
                    case "generateHASnapShotReportWithHostName":
                    case "generateAvailabilitySnapShotReport":
                    case "generateHAAvailabilityReport":
                    case "generateWeeklyMonthlyOutageReport":
                    case "generatePeriodAvailabilityReport":
                        resourceID = request.getParameter("haid");
                        // Ownership is checked only when haid names specific groups; the "all" and
                        // "allmonitors" values, customfield=true, or a "$" in customFieldValue or
                        // haid skip to the break and allow the request. A null haid passes these
                        // tests and then fails on split, which denies.
                        if (!("all").equals(resourceID) && !"allmonitors".equals(resourceID)
                            && !"true".equals(request.getParameter("customfield"))
                            && ((request.getParameter("customFieldValue") == null) || request.getParameter("customFieldValue").indexOf("$") == -1)
                            && ((request.getParameter("haid") == null) || request.getParameter("haid").indexOf("$") == -1)) {
                            // haid may list several groups, for example "10,12"; both ids must be
                            // among the user's groups, and the first missing id returns false at
                            // once.
                            String [] haids = resourceID.split(",");
                            for (String haid : haids) {
                                ArrayList userAssociatedMgs = ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName);
                                if (!userAssociatedMgs.contains(haid)) {
                                    return false;
                                }
                            }
                            return true;
                        }
                        // Reached when the check was skipped, so the method falls through to the
                        // shared true below the switch.
                        break;
                    case "generatePeriodAvailabilityDowntimeReport":
                        resourceID = request.getParameter("haid");
                        // Here haid is treated as one id, with no comma split and no customfield
                        // or "$" exemption.
                        if (!("all").equals(resourceID) && !"allmonitors".equals(resourceID)) {
                            ArrayList userAssociatedMgs = ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName);
                            if (!userAssociatedMgs.contains(resourceID)) {
                                return false;
                            }
                        }
                        break;
                    case "sendAttributeDetails":
                        // This operation takes its group id from "hid" rather than "haid".
                        resourceID = request.getParameter("hid");
                        if (!("all").equals(resourceID) && !"allmonitors".equals(resourceID)) {
                            ArrayList userAssociatedMgs = ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName);
                            if (!userAssociatedMgs.contains(resourceID)) {
                                return false;
                            }
                        }
                        break;
                    case "generateAttributeReport":
                        resourceID = request.getParameter("haid");
                        // The group check applies only to PDF or working-days requests (either
                        // flag "true", ignoring case); any other generateAttributeReport request
                        // is allowed without looking at haid.
                        if (("true").equalsIgnoreCase(request.getParameter("getpdf")) || "true".equalsIgnoreCase(request.getParameter("workingdays"))) {
                            ArrayList userAssociatedMgs = ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName);
                            if (!userAssociatedMgs.contains(resourceID)) {
                                return false;
                            }
                        }
                        break;
                    case "getUnsupportedWidgetTypes":
                        // dashboardIds is a comma list, and each id must pass
                        // checkPageAssociation; a missing parameter or a non-numeric id throws and
                        // denies.
                        String dashboardIDS = request.getParameter("dashboardIds");
                        String [] dashboardIDArray = dashboardIDS.split(",");
                        Properties userInfo = DBUtil.getUserInfo(userName);
                        String userrole = DBUtil.getUserRole(userName, userInfo);
                        // A user whose info has no USERID property is checked with id -1.
                        int userid = Integer.parseInt(userInfo.getProperty("USERID", "-1"));
                        for (String dashboardID : dashboardIDArray) {
                            if (!DashboardDAO.checkPageAssociation(Integer.parseInt(dashboardID), userid, userName, userrole)){
                                return false;
                            }
                        }
                        break;
                    case "generateGlanceReport":
                        // The resource to check starts as eumMonId, but isEUM=true forces the EUM
                        // flag and switches to the resourceid parameter; for example, isEUM=true
                        // with resourceid=5 checks resource 5 whatever eumMonId holds.
                        resourceID = request.getParameter("eumMonId");
                        String haid = request.getParameter("haid");
                        String isEUMReport = (request.getParameter("eumReport") != null) ? request.getParameter("eumReport") : "false";
                        if ((request.getParameter("isEUM") != null) && request.getParameter("isEUM").equals("true")) {
                            isEUMReport = "true";
                            resourceID = request.getParameter("resourceid");
                        }
                        // Resource ownership is checked only for EUM reports with a resource id
                        // other than "all" (trimmed, case ignored).
                        if (("true").equals(isEUMReport) && (resourceID != null && !"all".equalsIgnoreCase(resourceID.trim())) && (!UserConfigurationUtil.isResourceIDOwnedByUser(request, actionRule, Long
                         .parseLong(resourceID)))) {
                            return false;
                        }
                        // The group check is independent of the EUM check, so a request carrying
                        // both must pass both; the literal string "null" counts as no group.
                        if ((haid != null && !"null".equals(haid))) {
                            ArrayList userAssociatedMgs = ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName);
                            if (!userAssociatedMgs.contains(haid)) {
                                return false;
                            }
                        }
                        break;
                    default:
                        // Operations not listed for this path are denied.
                        return false;
                }
                // Reached through a break, meaning every check that applied to the operation
                // passed.
                return true;
            }
            // Requests from users who are not privileged are allowed without any check.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Handles /forecastReport.do, where generateForecastReport is the only operation allowed.
     */
    public static boolean isUserAllowedToAccessForecastReport(HttpServletRequest request, ActionRule actionRule){
        try {
            if (Constants.isPrivilegedUser(request)) {
                String methodName = actionRule.getOperationValue();
                String userName = request.getRemoteUser();
                String resourceID = null;
                switch (methodName) {
                    case "generateForecastReport":
                        // An individual report takes precedence: its ownership is decided entirely
                        // by the two-argument isResourceIDOwnedByUser, and mgreport is not
                        // consulted.
                        if ((request.getParameter("individualReport") != null) && "true".equalsIgnoreCase(request.getParameter("individualReport").trim())) {
                            return UserConfigurationUtil.isResourceIDOwnedByUser(request, actionRule);
                        }
                        // A monitor-group report is allowed only if haid is among the user's
                        // groups; a request with neither flag set is allowed.
                        if ((request.getParameter("mgreport") != null) && "true".equalsIgnoreCase(request.getParameter("mgreport"))) {
                            resourceID = request.getParameter("haid");
                            ArrayList userAssociatedMgs = ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName);
                            if (userAssociatedMgs.contains(resourceID)) {
                                return true;
                            }
                            return false;
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        
        
    }
    
    /**
     * Handles /showHistoryData.do: every comma-separated id in childid must be a resource owned by
     * the user. A missing childid or a non-numeric id throws and denies.
     */
    public static boolean isUserAllowedToAccessHistoryReports(HttpServletRequest request, ActionRule actionRule) {
        try {
            if (Constants.isPrivilegedUser(request)) {
                String methodName = actionRule.getOperationValue();
                switch (methodName) {
                    case "getIndividualURLandCompareReportsData":
                        String resourceID = request.getParameter("childid");
                        String [] resourceIDS = resourceID.split(",");
                        for (String resourceid : resourceIDS) {
                            if (!UserConfigurationUtil.isResourceIDOwnedByUser(request, actionRule, Long.parseLong(resourceid))) {
                                return false;
                            }
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        
    }
    
    /**
     * Handles /showCustomReports.do. For generateUnderSizedMonitors, a null haid or one of the
     * sentinel values "all", "nomgs", "nogroup" or "Select Monitor Group" (case ignored) skips the
     * group check and allows the request.
     */
    public static boolean isUserAllowedToAccessCapacityPlanningReport(HttpServletRequest request, ActionRule actionRule) {
        try {
            if (Constants.isPrivilegedUser(request)) {
                String methodName = actionRule.getOperationValue();
                String userName = request.getRemoteUser();
                switch (methodName) {
                    case "generateUnderSizedMonitors":
                        String haid = request.getParameter("haid");
                        if (haid != null && (!haid.equalsIgnoreCase("all")) && (!haid.equalsIgnoreCase("nomgs")) && (!haid.equalsIgnoreCase("nogroup")) && (!haid.equalsIgnoreCase("Select Monitor Group"))) {
                            ArrayList userAssociatedMgs = ClientDBUtil.getAssociatedMonitorGroupsForOwner(userName);
                            if (userAssociatedMgs.contains(haid)) {
                                return true;
                            }
                            return false;
                        }
                        break;
                    default:
                        return false;

                }
                return true;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Handles /scheduleReports.do; each listed operation is checked only when its id parameter is
     * present, and otherwise reaches the shared true.
     */
    public static boolean isUserAllowedToAccessScheduleReports(HttpServletRequest request, ActionRule actionRule) {
        try {
            if (Constants.isPrivilegedUser(request)) {
                String methodName = actionRule.getOperationValue();
                switch (methodName) {
                    case "getDBServersForResID":
                        // getDBServersForResID parses resourceID as a long and asks whether that
                        // resource is owned by the user.
                        if (request.getParameter("resourceID") != null) {
                            return UserConfigurationUtil.isResourceIDOwnedByUser(request, actionRule, Long
                         .parseLong(request.getParameter("resourceID")));
                        }
                        break;
                    case "loadCapacityPlaningRules":
                    case "sendAjaxDetails":
                        // For these two operations, an sid of "undefined" is treated like a
                        // missing one and allowed; any other sid is decided by
                        // isConfigOwnedByDelAdmin.
                        if ((request.getParameter("sid") != null) && !("undefined").equals(request
                           .getParameter("sid"))) {
                            return UserConfigurationUtil.isConfigOwnedByDelAdmin(request, actionRule);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Entry point that routes on the action's path. The privileged test is made here and again
     * inside each checker, so the checkers also work when called directly.
     */
    public static boolean isUserAllowedToAccessReports(HttpServletRequest request, ActionRule actionRule) {
        if (Constants.isPrivilegedUser(request)) {
            try {
                String urlPath = actionRule.getPath();
                // Paths other than the five listed are denied for privileged users.
                switch (urlPath) {
                    case "/showReports.do":
                        return isUserAllowedToAccessMethodsInAMReportActions(request, actionRule);
                    case "/showHistoryData.do":
                        return isUserAllowedToAccessHistoryReports(request, actionRule);
                    case "/scheduleReports.do":
                        return isUserAllowedToAccessScheduleReports(request, actionRule);
                    case "/forecastReport.do":
                        return isUserAllowedToAccessForecastReport(request, actionRule);
                    case "/showCustomReports.do":
                        return isUserAllowedToAccessCapacityPlanningReport(request, actionRule);
                    default:
                        return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Unlike the checkers, this handler also logs the exception message through AMLog
                // before denying.
                AMLog.debug("Security Error : error while validating the privilege of the resourceid : " + ex.getMessage());
                return false;
            }
        }
        // Users who are not privileged are allowed for every path, without the path being
        // examined.
        return true;
    }

}
