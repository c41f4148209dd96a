/*
 * Checks ReportsPrivilegeHandler.isUserAllowedToAccessReports against fixture rows for two
 * operators and a delegated admin. The cases cover owned resources, monitor groups with their
 * child groups, dashboards that are owned, shared or open to all, and schedules. allowed builds a
 * mock request with the user principal, the role and name/value parameters, then asks the handler
 * about one path and operation. The fixtures give su-operator group 880301 (child 880302) and
 * server 880311, su-deladmin server 880311 and schedule 880501, and su-other group 880303 (child
 * 880312) with its dashboards and schedule.
 */
package com.adventnet.appmanager.utils.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.iam.security.ActionRule;

import java.sql.PreparedStatement;

import org.apache.struts.mock.MockHttpServletRequest;
import org.apache.struts.mock.MockPrincipal;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsPrivilegeHandlerTest {

	static void exec(String sql) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql);
		ps.executeUpdate();
		AMConnectionPool.closePreparedStatement(ps);
	}

	@BeforeAll
	static void data() throws Exception {
		// Users come first, which also starts the server, ahead of the rows that refer to their
		// ids.
		ApiTestSupport.user(880101, "su-operator", "OPERATOR");
		ApiTestSupport.user(880102, "su-deladmin", "DELEGATEDADMIN");
		ApiTestSupport.user(880103, "su-other", "OPERATOR");
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, DISPLAYNAME, TYPE) VALUES (880301, 'su-mg', 'HAI'), (880302, 'su-submg', 'HAI'), (880303, 'su-othermg', 'HAI'), (880311, 'su-server', 'Linux'), (880312, 'su-otherserver', 'Linux') ON CONFLICT DO NOTHING");
		exec("INSERT INTO AM_PARENTCHILDMAPPER VALUES (880301, 880302), (880303, 880312) ON CONFLICT DO NOTHING");
		exec("INSERT INTO AM_USERRESOURCESTABLE VALUES (880101, 880301), (880101, 880311), (880102, 880311), (880103, 880303) ON CONFLICT DO NOTHING");
		// 880404 has USERSELECTIONTYPE 1 and is expected to be open to all users; the other
		// dashboards have 0.
		exec("INSERT INTO AM_APPDASHBOARDS (ID, NAME, USERID, USERSELECTIONTYPE) VALUES (880401, 'su-own', 880101, 0), (880402, 'su-shared', 880103, 0), (880403, 'su-private', 880103, 0), (880404, 'su-all', 880103, 1) ON CONFLICT DO NOTHING");
		// The sharing rows of the four dashboards are cleared and written again, whatever earlier
		// runs left, so that 880402 is shared only with su-operator.
		exec("DELETE FROM AM_APPDASHBOARD_USERS WHERE DASHBOARDID BETWEEN 880401 AND 880404");
		exec("INSERT INTO AM_APPDASHBOARD_USERS VALUES (880402, 880101)");
		exec("INSERT INTO AM_SCHEDULES VALUES (880501, 'su-schedule', 880102), (880502, 'su-other-schedule', 880103) ON CONFLICT DO NOTHING");
	}

	static boolean allowed(String user, String role, String path, String operation, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setUserPrincipal(new MockPrincipal(user, new String[] {role}));
		// params alternate name and value, so their count must be even.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return ReportsPrivilegeHandler.isUserAllowedToAccessReports(request, new ActionRule(path, operation));
	}

	static boolean operator(String path, String operation, String... params) {
		return allowed("su-operator", "OPERATOR", path, operation, params);
	}

	@Test
	void userWhoIsNotRestrictedIsAllowed() {
		// ADMIN passes even for an unknown path or a group it does not own.
		assertTrue(allowed("admin", "ADMIN", "/unknown.do", "anything"));
		assertTrue(allowed("admin", "ADMIN", "/showReports.do", "generateHASnapShotReport", "haid", "880303"));
	}

	@Test
	void unknownPathOrOperationIsRefused() {
		// For a restricted user, paths and operations outside the handler's lists are refused.
		assertFalse(operator("/unknown.do", "generateHASnapShotReport", "haid", "880301"));
		for (String path : new String[] {"/showReports.do", "/showHistoryData.do", "/scheduleReports.do", "/forecastReport.do", "/showCustomReports.do"}) {
			assertFalse(operator(path, "unknownMethod"), path);
		}
	}

	@Test
	void reportActionsOnOwnedMonitorGroups() {
		String path = "/showReports.do";
		// haid may list several groups, and each must be owned or be a child of an owned group;
		// adding 880303 fails, while 'all' passes.
		assertTrue(operator(path, "generateHASnapShotReport", "haid", "880301,880302"));
		assertFalse(operator(path, "generateHAAvailabilityReport", "haid", "880301,880303"));
		assertTrue(operator(path, "generateHASnapShotReport", "haid", "all"));
		assertFalse(operator(path, "generatePeriodAvailabilityDowntimeReport", "haid", "880303"));
		assertTrue(operator(path, "sendAttributeDetails", "hid", "880302"));
		assertFalse(operator(path, "generateAttributeReport", "haid", "880303", "getpdf", "true"));
		// With eumReport, both the EUM monitor and haid must be owned; with isEUM, resourceid
		// 880312 belongs to su-other's group and is refused.
		assertTrue(operator(path, "generateGlanceReport", "eumReport", "true", "eumMonId", "880311", "haid", "880301"));
		assertFalse(operator(path, "generateGlanceReport", "isEUM", "true", "resourceid", "880312"));
		// The delegated admin owns server 880311 but not group 880301.
		assertFalse(allowed("su-deladmin", "DELEGATEDADMIN", path, "generateHASnapShotReport", "haid", "880301"));
	}

	@Test
	void dashboardsOwnedSharedOrForAll() {
		// Each dashboard id must be owned, shared with the user or open to all. 880403 is
		// su-other's private dashboard, and a request without dashboardIds is refused.
		assertTrue(operator("/showReports.do", "getUnsupportedWidgetTypes", "dashboardIds", "880401,880402,880404"));
		assertFalse(operator("/showReports.do", "getUnsupportedWidgetTypes", "dashboardIds", "880401,880403"));
		assertFalse(operator("/showReports.do", "getUnsupportedWidgetTypes"));
	}

	@Test
	void historyOnOwnedResources() {
		assertTrue(operator("/showHistoryData.do", "getIndividualURLandCompareReportsData", "childid", "880311"));
		// Every id in childid must be owned, and a request without childid is refused.
		assertFalse(operator("/showHistoryData.do", "getIndividualURLandCompareReportsData", "childid", "880311,880312"));
		assertFalse(operator("/showHistoryData.do", "getIndividualURLandCompareReportsData"));
	}

	@Test
	void schedulesAndResourcesOfDelegatedAdmin() {
		String path = "/scheduleReports.do";
		assertTrue(allowed("su-deladmin", "DELEGATEDADMIN", path, "getDBServersForResID", "resourceID", "880311"));
		assertFalse(allowed("su-deladmin", "DELEGATEDADMIN", path, "getDBServersForResID", "resourceID", "880312"));
		// A schedule id passes only when the schedule is the delegated admin's own, while the
		// literal 'undefined' is allowed.
		assertTrue(allowed("su-deladmin", "DELEGATEDADMIN", path, "sendAjaxDetails", "sid", "880501"));
		assertFalse(allowed("su-deladmin", "DELEGATEDADMIN", path, "loadCapacityPlaningRules", "sid", "880502"));
		assertTrue(allowed("su-deladmin", "DELEGATEDADMIN", path, "sendAjaxDetails", "sid", "undefined"));
	}

	@Test
	void forecastAndCapacityPlanning() {
		// individualReport checks resourceid against owned resources, and mgreport checks haid
		// against owned groups and their children.
		assertTrue(operator("/forecastReport.do", "generateForecastReport", "individualReport", "true", "resourceid", "880311"));
		assertFalse(operator("/forecastReport.do", "generateForecastReport", "individualReport", "true", "resourceid", "880312"));
		assertTrue(operator("/forecastReport.do", "generateForecastReport", "mgreport", "true", "haid", "880302"));
		assertFalse(operator("/forecastReport.do", "generateForecastReport", "mgreport", "true", "haid", "880303"));
		assertTrue(operator("/showCustomReports.do", "generateUnderSizedMonitors", "haid", "880301"));
		assertFalse(operator("/showCustomReports.do", "generateUnderSizedMonitors", "haid", "880303"));
		assertTrue(operator("/showCustomReports.do", "generateUnderSizedMonitors", "haid", "all"));
	}
}
