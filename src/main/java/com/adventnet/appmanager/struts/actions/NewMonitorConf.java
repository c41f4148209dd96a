/*
 * Validates a new-monitor request and inserts one AM_ManagedObject row. createMonitor builds the
 * required parameter list from COMMON_PARAMS plus the TYPE_PARAMS entry for montype, and stops at
 * the first empty one. Under a class-wide lock it then checks the licensed monitor count and
 * inserts. Each outcome goes back through request attributes, and setFailed builds the failure
 * list.
 */
package com.adventnet.appmanager.struts.actions;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.FreeEditionDetails;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.FormatUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Adds a monitor from the request parameters: montype, displayname and the parameters its type needs.
 * On success the request attribute "resourceid" holds the new monitor's id; otherwise, as when the
 * permitted number of monitors is reached, the attribute "discoverystatus" holds [displayname, "Failed", message].
 */
public class NewMonitorConf {
	private static final List<String> COMMON_PARAMS = List.of("montype", "displayname");
	private static final Map<String, List<String>> TYPE_PARAMS = Map.of(
			"SSLCertificateMonitor", List.of("domain", "port"),
			"BrandReputation", List.of("BRMUrls"),
			"WebsiteDefacementMonitor", List.of("DomainURL"),
			"WebpageAnalyzer", List.of("webpageURL"),
			"DNSMonitor", List.of("Target Address", "Lookup Address"));

	public ActionForward createMonitor(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Copied into an ArrayList because List.of is immutable and addAll would throw.
		List<String> required = new ArrayList<>(COMMON_PARAMS);
		// A montype that is not a key of TYPE_PARAMS adds no extra parameters.
		required.addAll(TYPE_PARAMS.getOrDefault(request.getParameter("montype"), List.of()));
		for (String param : required) {
			if (StringUtils.isEmpty(request.getParameter(param))) {
				// Only the first missing name is reported, with common ones checked before type
				// ones: an SSLCertificateMonitor request lacking displayname and port reports
				// displayname.
				setFailed(request, FormatUtil.getString("am.webclient.newmonitor.param.missing", param));
				return null;
			}
		}
		// Holding the lock across the count and the insert stops two callers of this method from
		// both passing the check when one slot remains.
		synchronized (NewMonitorConf.class) {
			int permitted = FreeEditionDetails.getFreeEditionDetails().getNumberOfMonitorsPermitted();
			// -1 means no limit; with 25 permitted and 25 counted, the add is refused.
			if (permitted != -1 && Constants.getNoofMonitors_withoutnatives() >= permitted) {
				setFailed(request, FormatUtil.getString("am.webclient.newmonitor.license.exceeded", permitted));
				return null;
			}
			long now = System.currentTimeMillis();
			// The id comes from the sequence and is read back through RETURNING; the display name
			// fills both name columns, and both times get the same value.
			PreparedStatement ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE, CREATIONTIME, MODIFIEDTIME) VALUES (nextval('AM_RESOURCEID_SEQ'), ?, ?, ?, ?, ?) RETURNING RESOURCEID");
			ps.setString(1, request.getParameter("displayname"));
			ps.setString(2, request.getParameter("displayname"));
			ps.setString(3, request.getParameter("montype"));
			ps.setLong(4, now);
			ps.setLong(5, now);
			ResultSet rs = ps.executeQuery();
			try {
				rs.next();
				request.setAttribute("resourceid", rs.getLong(1));
			} finally {
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
		}
		return null;
	}

	private static void setFailed(HttpServletRequest request, String message) {
		request.setAttribute("discoverystatus", new ArrayList<>(List.of(String.valueOf(request.getParameter("displayname")), "Failed", message)));
	}
}
