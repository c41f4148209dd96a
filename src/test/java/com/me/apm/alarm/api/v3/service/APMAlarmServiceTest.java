/*
 * Calls APMAlarmService directly, without HTTP, on alarm rows that AlarmTestData.load() reloads
 * before each test. 960001 and 960002 are monitors, 960004 is a child object of 960001, and 960003
 * holds 960002. Results are turned into JSON with Jackson to compare keys and values, and servlet
 * and JAX-RS types are replaced by dynamic proxies that answer one method and return null for
 * every other.
 */
package com.me.apm.alarm.api.v3.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class APMAlarmServiceTest {
	final APMAlarmService service = new APMAlarmService();

	@BeforeEach
	void load() throws Exception {
		AlarmTestData.load();
	}

	@Test
	void getMODetailsListsChildObjectsOnly() throws Exception {
		// Only the child object 960004 is listed, grouped under its type name.
		assertEquals("{\"AlarmDisk\":[{\"resourceId\":960004,\"displayName\":\"alarm-disk\",\"type\":\"AlarmDisk\"}]}", new ObjectMapper().writeValueAsString(service.getMODetails(960001L)));
	}

	@Test
	void getAttributesLeavesOutAvailabilityAndHealth() {
		// Expects a single row for type 960100, with ATTRIBUTEID as a string.
		assertEquals(List.of(Map.of("DISPLAYNAME", "Response Time", "ATTRIBUTEID", "960102")), service.getAttributes("AlarmTestType", 960100));
	}

	@Test
	void getEventHistoryPagesNewestFirstWithinBounds() {
		// The last argument comes back as draw. Three events exist but only two rows are returned,
		// newest first, and the line break in the text appears as <br>.
		JsonNode page = new ObjectMapper().valueToTree(service.getEventHistory(960001L, "960100", -1L, -1L, -1, 2, 0, 7));
		assertEquals(7, page.get("draw").asInt());
		assertEquals(3, page.get("recordsTotal").asInt());
		assertEquals(2, page.get("data").size());
		assertEquals("third<br>line", page.at("/data/0/TEXT").asText());
		// A window from 1500 to 2500 leaves only the event "second"; "All" as the attribute yields
		// the single response event.
		JsonNode bounded = new ObjectMapper().valueToTree(service.getEventHistory(960001L, "960100", 1500L, 2500L, 4, -1, 0, 1));
		assertEquals(1, bounded.get("recordsFiltered").asInt());
		assertEquals("second", bounded.at("/data/0/TEXT").asText());
		JsonNode all = new ObjectMapper().valueToTree(service.getEventHistory(960001L, "All", -1L, -1L, -1, 10, 0, 1));
		assertEquals("response", all.at("/data/0/TEXT").asText());
		assertEquals(1, all.get("recordsTotal").asInt());
	}

	@Test
	void getDatatoGenerateReportAndAttributeIds() {
		// Report rows are newest first and carry a readable severity, the raw newline text, the
		// source monitor name and a formatted, non-numeric time.
		List<Properties> rows = service.getDatatoGenerateReport(960001L, 960001L, "960100");
		assertEquals(3, rows.size());
		assertEquals("Critical", rows.get(0).getProperty("SEVERITY"));
		assertEquals("third\nline", rows.get(0).getProperty("TEXT"));
		assertEquals("first", rows.get(2).getProperty("TEXT"));
		assertEquals("alarm-mon-a", rows.get(2).getProperty("SOURCE"));
		assertFalse(rows.get(2).getProperty("TIME").matches("\\d+"));
		// ALL expands to the monitor's attribute ids, while a number comes back as a one-element
		// list.
		assertEquals(List.of(960102), service.getAttributeIds("ALL", 960001L));
		assertEquals(List.of(5), service.getAttributeIds("5", 960001L));
	}

	@Test
	void getSourceGivesTheParentOfAChildObject() {
		// A child object resolves to its parent; a top-level monitor resolves to itself.
		assertEquals(960001, service.getSource(960004));
		assertEquals(960002, service.getSource(960002));
	}

	@Test
	void exportsWriteTheReport() {
		// Each map collects what the proxied response received, keyed by setter name, and body()
		// returns the bytes written; the PDF is recognised by its %PDF header.
		Map<String, Object> pdf = new HashMap<>();
		service.exportPdf(960001L, 960001L, "960100", 1000L, 5000L, 1, "Events", AlarmTestData.response(pdf));
		assertEquals("application/pdf", pdf.get("setContentType"));
		assertEquals("%PDF", new String(AlarmTestData.body(pdf), 0, 4));
		Map<String, Object> excel = new HashMap<>();
		service.exportExcel(960001L, 960001L, "960100", -1L, -1L, -1, "Events", AlarmTestData.response(excel));
		assertEquals("application/vnd.ms-excel", excel.get("setContentType"));
		Map<String, Object> report = new HashMap<>();
		service.exportReport("excel", new HashMap<>(Map.of("960001_960100", service.getDatatoGenerateReport(960001L, 960001L, "960100"))), "History", AlarmTestData.response(report));
		assertEquals("attachment; filename=History.xls", report.get("setHeader:Content-Disposition"));
		assertEquals(0xD0, AlarmTestData.body(report)[0] & 0xff);
	}

	@Test
	void validateTimeMessages() {
		long now = System.currentTimeMillis();
		assertEquals("SUCCESS", service.validateTime(now - 86400000L, now - 1000));
		assertEquals("SUCCESS", service.validateTime(-1, -1));
		assertEquals("The start time must be before the end time.", service.validateTime(now - 1000, now - 2000));
		assertEquals("The period must not be longer than 30 days.", service.validateTime(now - 31 * 86400000L, now - 1000));
		assertEquals("The start time must not be in the future.", service.validateTime(now + 100000, now + 200000));
		assertEquals("The end time must not be in the future.", service.validateTime(now - 1000, now + 100000));
	}

	@Test
	void validateUserChecksOwnershipForOperators() throws Exception {
		ApiTestSupport.user(960901, "alarmop", "OPERATOR");
		AlarmTestData.sql("INSERT INTO AM_USERRESOURCESTABLE VALUES (960901, 960003) ON CONFLICT DO NOTHING");
		// Request proxy whose getRemoteUser returns the operator's name; every other method
		// returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRemoteUser") ? "alarmop" : null);
		// The operator, assigned only 960003, may reach 960002 but not 960001, while the admin
		// reaches 960001.
		assertTrue(service.validateUser(960002L, context(new APMUser(960901, "alarmop", "OPERATOR")), request));
		assertFalse(service.validateUser(960001L, context(new APMUser(960901, "alarmop", "OPERATOR")), request));
		assertTrue(service.validateUser(960001L, context(new APMUser(1, "admin", "ADMIN")), request));
	}

	/**
	 * Wraps the user as the principal of a security context; the cast requires APMUser to
	 * implement Principal, or calling getUserPrincipal throws ClassCastException.
	 */
	static SecurityContext context(APMUser user) {
		return (SecurityContext) Proxy.newProxyInstance(APMAlarmServiceTest.class.getClassLoader(), new Class<?>[] { SecurityContext.class },
				(proxy, method, args) -> method.getName().equals("getUserPrincipal") ? (Principal) user : null);
	}
}
