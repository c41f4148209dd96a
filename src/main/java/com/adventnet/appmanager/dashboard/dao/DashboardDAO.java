package com.adventnet.appmanager.dashboard.dao;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DashboardDAO {

    public static boolean checkPageAssociation(int dashboardId, int userId, String userName, String userRole) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement("SELECT d.ID FROM AM_APPDASHBOARDS d WHERE d.ID = ? AND (d.USERID = ? OR d.USERSELECTIONTYPE = 1 OR EXISTS (SELECT 1 FROM AM_APPDASHBOARD_USERS du WHERE du.DASHBOARDID = d.ID AND du.USERID = ?))");
            ps.setInt(1, dashboardId);
            ps.setLong(2, userId);
            ps.setLong(3, userId);
            rs = ps.executeQuery();
            return rs.next();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
