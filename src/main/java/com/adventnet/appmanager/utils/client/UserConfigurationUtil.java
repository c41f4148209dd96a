/*
 * Ownership checks for a request's logged-in user: whether a resource is assigned to that user in
 * AM_USERRESOURCESTABLE, and whether a schedule row belongs to that user. Each check builds a
 * query that joins AM_USERS on the user name and passes it to exists with the id taken from the
 * request.
 */
package com.adventnet.appmanager.utils.client;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.iam.security.ActionRule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

public class UserConfigurationUtil {

    public static boolean isResourceIDOwnedByUser(HttpServletRequest request, ActionRule actionRule, long resourceId) throws Exception {
        // With no remote user the name binds as null, which matches no row under SQL comparison,
        // so the result is false.
        return exists("SELECT 1 FROM AM_USERRESOURCESTABLE ur INNER JOIN AM_USERS u ON u.USERID = ur.USERID WHERE ur.RESOURCEID = ? AND u.USERNAME = ?", resourceId, request.getRemoteUser());
    }

    public static boolean isResourceIDOwnedByUser(HttpServletRequest request, ActionRule actionRule) throws Exception {
        // Reads the id from the resourceid parameter; a missing or non-numeric one throws
        // NumberFormatException.
        return isResourceIDOwnedByUser(request, actionRule, Long.parseLong(request.getParameter("resourceid")));
    }

    public static boolean isConfigOwnedByDelAdmin(HttpServletRequest request, ActionRule actionRule) throws Exception {
        // The schedule id comes from the sid parameter and must parse as a long.
        return exists("SELECT 1 FROM AM_SCHEDULES s INNER JOIN AM_USERS u ON u.USERID = s.USERID WHERE s.ID = ? AND u.USERNAME = ?", Long.parseLong(request.getParameter("sid")), request.getRemoteUser());
    }

    /**
     * Expects the id as the first placeholder and the user name as the second; true when the query
     * returns any row.
     */
    private static boolean exists(String sql, long id, String userName) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement(sql);
            ps.setLong(1, id);
            ps.setString(2, userName);
            rs = ps.executeQuery();
            return rs.next();
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
