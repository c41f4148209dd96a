/*
 * Each request reaching the filter is either rejected with 401 or passed on wrapped, so that the
 * principal, role checks and remote user come from the AM_USERS row matched by its key. findUser
 * does the single lookup per request; a database failure surfaces as a ServletException rather
 * than a 401.
 */
package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.io.IOException;
import java.security.Principal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs the caller in by the apikey header or query parameter, looked up in AM_USERS.
 */
public class APMAuthFilter implements Filter {

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		// Form and multipart fields are read before Jersey takes the body, so getParameter sees them
		request.getParameterMap();
		String apiKey = request.getHeader("apikey");
		// The header wins; the parameter, from query string or form body, is consulted only when
		// no header is sent.
		if (apiKey == null) {
			apiKey = request.getParameter("apikey");
		}
		APMUser user;
		try {
			user = apiKey == null ? null : findUser(apiKey);
		} catch (SQLException e) {
			throw new ServletException(e);
		}
		if (user == null) {
			((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED, "A valid apikey is required");
			return;
		}
		// The anonymous wrapper captures the looked-up user, so downstream code sees the same
		// identity for the whole request.
		chain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public Principal getUserPrincipal() {
				return user;
			}

			@Override
			public boolean isUserInRole(String role) {
				// Exact, case-sensitive match against the stored ROLE, e.g. "ADMIN" for the seeded
				// admin.
				return user.getRole().equals(role);
			}

			@Override
			public String getRemoteUser() {
				return user.getName();
			}
		}, resp);
	}

	private static APMUser findUser(String apiKey) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT USERID, USERNAME, ROLE FROM AM_USERS WHERE APIKEY = ?");
			ps.setString(1, apiKey);
			rs = ps.executeQuery();
			// Only the first matching row is used; no row means no user.
			return rs.next() ? new APMUser(rs.getLong(1), rs.getString(2), rs.getString(3)) : null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
