/*
 * Checks whether a user may open a given dashboard page.
 */
package com.adventnet.appmanager.dashboard.dao;

import com.adventnet.appmanager.util.DBUtil;

public class DashboardDAO {

    public static boolean checkPageAssociation(int dashboardId, int userId, String userName, String userRole) {
        // True when the dashboard exists and the user owns it, its USERSELECTIONTYPE is 1, or an
        // AM_APPDASHBOARD_USERS row links the user; the id is widened to long for both
        // placeholders.
        return !DBUtil.valuesOf("SELECT d.ID FROM AM_APPDASHBOARDS d WHERE d.ID = ? AND (d.USERID = ? OR d.USERSELECTIONTYPE = 1 OR EXISTS (SELECT 1 FROM AM_APPDASHBOARD_USERS du WHERE du.DASHBOARDID = d.ID AND du.USERID = ?))", dashboardId, (long) userId, (long) userId).isEmpty();
    }
}
