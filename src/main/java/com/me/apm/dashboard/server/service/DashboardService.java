/*
 * Creates, updates and reads application dashboards: one AM_APPDASHBOARDS row plus widget, user
 * and user group ids in three association tables. Writes first check the name (and, on update,
 * that the dashboard exists), then write the main row, then replace the associations with the
 * model's lists. ASSOCIATIONS gives each association table and its id column; its order, widgets
 * then users then user groups, must match the lists built in saveAssociations and the setters
 * called in getAppDashboard. Failed checks surface as DashboardException, database errors as
 * SQLException.
 */
package com.me.apm.dashboard.server.service;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.me.apm.dashboard.server.DashboardException;
import com.me.apm.dashboard.server.model.ApplicationDashboardModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DashboardService {

    /**
     * Pairs of table name and id column, concatenated into the SQL; each table also has a
     * DASHBOARDID column.
     */
    private static final String[][] ASSOCIATIONS = {{"AM_APPDASHBOARD_WIDGETS", "WIDGETID"}, {"AM_APPDASHBOARD_USERS", "USERID"}, {"AM_APPDASHBOARD_USERGROUPS", "GROUPID"}};

    /**
     * Returns the new id, which is also set on the model before the associations are saved, since
     * they are keyed by it.
     */
    public static int createAppDashboard(ApplicationDashboardModel model) throws DashboardException, SQLException {
        validateName(model);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // RETURNING ID yields the generated id as a one-row result, hence executeQuery rather
            // than executeUpdate.
            ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_APPDASHBOARDS (NAME, DESCRIPTION, APPID, RUMID, USERID, USERSELECTIONTYPE) VALUES (?, ?, ?, ?, ?, ?) RETURNING ID");
            ps.setString(1, model.getName());
            ps.setString(2, model.getDescription());
            ps.setLong(3, model.getAppID());
            ps.setLong(4, model.getRumID());
            ps.setLong(5, model.getUserID());
            ps.setInt(6, model.getUserSelectionType());
            rs = ps.executeQuery();
            rs.next();
            model.setId(rs.getInt(1));
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        saveAssociations(model);
        return model.getId();
    }

    public static void updateAppDashboard(ApplicationDashboardModel model) throws DashboardException, SQLException {
        // Throws DASHBOARD_NOT_FOUND before the name check when the id has no row; the returned
        // model is discarded.
        getApplicationDashboardInfo(model.getId());
        validateName(model);
        // USERID is not in the SET list, so the owner stays as created.
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("UPDATE AM_APPDASHBOARDS SET NAME = ?, DESCRIPTION = ?, APPID = ?, RUMID = ?, USERSELECTIONTYPE = ? WHERE ID = ?");
        try {
            ps.setString(1, model.getName());
            ps.setString(2, model.getDescription());
            ps.setLong(3, model.getAppID());
            ps.setLong(4, model.getRumID());
            ps.setInt(5, model.getUserSelectionType());
            ps.setInt(6, model.getId());
            ps.executeUpdate();
        } finally {
            AMConnectionPool.closePreparedStatement(ps);
        }
        // Associations are replaced, so lists left null clear them.
        saveAssociations(model);
    }

    /**
     * The main row plus the three id lists, each sorted ascending.
     */
    public static ApplicationDashboardModel getAppDashboard(int dashboardId, long userId) throws DashboardException, SQLException {
        ApplicationDashboardModel model = getApplicationDashboardInfo(dashboardId);
        model.setSelectedWidgets(getAssociation(dashboardId, ASSOCIATIONS[0]));
        model.setSelectedUsers(getAssociation(dashboardId, ASSOCIATIONS[1]));
        model.setSelectedUserGroups(getAssociation(dashboardId, ASSOCIATIONS[2]));
        return model;
    }

    /**
     * Only the main row; the association lists stay null.
     */
    public static ApplicationDashboardModel getApplicationDashboardInfo(int dashboardId) throws DashboardException, SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement("SELECT ID, NAME, DESCRIPTION, APPID, RUMID, USERID, USERSELECTIONTYPE FROM AM_APPDASHBOARDS WHERE ID = ?");
            ps.setInt(1, dashboardId);
            rs = ps.executeQuery();
            if (!rs.next()) {
                throw new DashboardException(DashboardException.ErrorCode.DASHBOARD_NOT_FOUND);
            }
            ApplicationDashboardModel model = new ApplicationDashboardModel();
            model.setId(rs.getInt(1));
            model.setName(rs.getString(2));
            model.setDescription(rs.getString(3));
            model.setAppID(rs.getLong(4));
            model.setRumID(rs.getLong(5));
            model.setUserID(rs.getLong(6));
            model.setUserSelectionType(rs.getInt(7));
            return model;
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    private static void validateName(ApplicationDashboardModel model) throws DashboardException, SQLException {
        // A blank or whitespace-only name is rejected, but the uniqueness check below compares the
        // name as given, without trimming.
        if (model.getName() == null || model.getName().trim().isEmpty()) {
            throw new DashboardException(DashboardException.ErrorCode.DASHBOARD_NAME_EMPTY);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Excludes the dashboard's own id so an update may keep its name; on create the
            // model's id is used as is, 0 unless the caller set it.
            ps = AMConnectionPool.getPreparedStatement("SELECT ID FROM AM_APPDASHBOARDS WHERE NAME = ? AND ID <> ?");
            ps.setString(1, model.getName());
            ps.setInt(2, model.getId());
            rs = ps.executeQuery();
            if (rs.next()) {
                throw new DashboardException(DashboardException.ErrorCode.DASHBOARD_NAME_EXISTS);
            }
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /**
     * Delete-then-insert per table: for example widgets [3, 7] on a dashboard that had [1, 3]
     * leaves rows for 3 and 7 only.
     */
    private static void saveAssociations(ApplicationDashboardModel model) throws SQLException {
        // Same order as ASSOCIATIONS; null lists become empty ones.
        List<List<Long>> ids = List.of(nonNull(model.getSelectedWidgets()), nonNull(model.getSelectedUsers()), nonNull(model.getSelectedUserGroups()));
        Connection con = AMConnectionPool.getConnection();
        for (int i = 0; i < ASSOCIATIONS.length; i++) {
            try (PreparedStatement delete = con.prepareStatement("DELETE FROM " + ASSOCIATIONS[i][0] + " WHERE DASHBOARDID = ?");
                 PreparedStatement insert = con.prepareStatement("INSERT INTO " + ASSOCIATIONS[i][0] + " (DASHBOARDID, " + ASSOCIATIONS[i][1] + ") VALUES (?, ?)")) {
                delete.setInt(1, model.getId());
                delete.executeUpdate();
                for (Long id : ids.get(i)) {
                    insert.setInt(1, model.getId());
                    insert.setLong(2, id);
                    insert.executeUpdate();
                }
            }
        }
    }

    private static List<Long> getAssociation(int dashboardId, String[] association) throws SQLException {
        List<Long> ids = new ArrayList<>();
        // ORDER BY 1 sorts by the id column, so lists come back ascending, not in saved order.
        try (PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT " + association[1] + " FROM " + association[0] + " WHERE DASHBOARDID = ? ORDER BY 1")) {
            ps.setInt(1, dashboardId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        return ids;
    }

    private static List<Long> nonNull(List<Long> ids) {
        return ids == null ? List.of() : ids;
    }
}
