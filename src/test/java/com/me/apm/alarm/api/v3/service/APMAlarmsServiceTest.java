/*
 * Checks APMAlarmsService listing, filtering, alarm actions, diagnostics alerts and history export
 * against rows that AlarmTestData.load() reloads before each test. Requests are built by
 * AlarmTestData.dto from alternating field names and values. Results are converted to Jackson
 * trees so tests can read data, meta/pagination and meta/alarmSummary. Each entity is written as
 * resourceId_attributeId, e.g. 960001_960100, and action tests check their effect by listing
 * again.
 */
package com.me.apm.alarm.api.v3.service;

import static com.me.apm.alarm.api.v3.service.AlarmTestData.dto;
import static com.me.apm.alarm.api.v3.service.AlarmTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.apm.alarm.api.v3.dao.APMAlarmDao;
import com.me.apm.alarm.api.v3.model.AlarmsActionRequestDTO;
import com.me.apm.alarm.api.v3.model.DiagnosticsAlertActionRequestDTO;
import com.me.apm.alarm.api.v3.model.ListAlarmsRequestDTO;
import com.me.apm.common.api.request.APMPaginationRequestDTO;
import com.me.apm.common.api.utils.APMAPIException;
import com.me.apm.usermanagement.api.v3.model.APMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class APMAlarmsServiceTest {
	static final APMUser ADMIN = new APMUser(1, "admin", "ADMIN");
	final APMAlarmsService service = new APMAlarmsService();

	@BeforeEach
	void load() throws Exception {
		AlarmTestData.load();
	}

	/**
	 * Lists with default paging; filters alternate field name and value for ListAlarmsRequestDTO.
	 */
	JsonNode list(APMUser user, Object... filters) throws Exception {
		return list(dto(APMPaginationRequestDTO.class), user, filters);
	}

	JsonNode list(APMPaginationRequestDTO paging, APMUser user, Object... filters) throws Exception {
		return new ObjectMapper().valueToTree(service.getAlerts(dto(ListAlarmsRequestDTO.class, filters), paging, user));
	}

	/**
	 * Keeps the response order, so the assertions also check sorting.
	 */
	static List<String> entities(JsonNode response) {
		List<String> entities = new ArrayList<>();
		response.get("data").forEach(alarm -> entities.add(alarm.get("entity").asText()));
		return entities;
	}

	@Test
	void getAlertsListsPagesAndSummarizes() throws Exception {
		// By default the 960001 alarms come back with the critical one first. The summary counts
		// one critical and one down alarm and leaves warning empty.
		JsonNode alarms = list(ADMIN, "resourceId", "960001");
		assertEquals(List.of("960001_960100", "960001_960101"), entities(alarms));
		JsonNode first = alarms.get("data").get(0);
		assertEquals("Critical", first.get("severityText").asText());
		assertEquals("Health is critical", first.get("messageText").asText());
		assertEquals("looking into it", first.get("latestNote").asText());
		assertEquals("alarm-mon-a", first.get("displayName").asText());
		assertEquals("Down", alarms.get("data").get(1).get("severityText").asText());
		assertEquals(2, alarms.at("/meta/pagination/records").asInt());
		assertEquals(1, alarms.at("/meta/alarmSummary/critical/count").asInt());
		assertEquals(1, alarms.at("/meta/alarmSummary/down/count").asInt());
		assertTrue(alarms.at("/meta/alarmSummary/warning").isEmpty());

		// Page 2 with one row, sorted by MODTIME ascending, holds only 960001_960101, and total is
		// 2.
		JsonNode page2 = list(dto(APMPaginationRequestDTO.class, "page", 2, "rows", 1), ADMIN, "resourceId", "960001", "sortByColumn", "MODTIME", "sortByType", "ASC");
		assertEquals(List.of("960001_960101"), entities(page2));
		assertEquals(2, page2.at("/meta/pagination/total").asInt());
	}

	@Test
	void getAlertsFilters() throws Exception {
		// Each filter narrows the list to one alarm: severity, monitor name with attribute type,
		// acknowledgement, a search on message that ignores case and skips the unknown key, and a
		// start time 3500 ms before NOW.
		assertEquals(List.of("960001_960100"), entities(list(ADMIN, "resourceId", "960001", "severity", "critical")));
		assertEquals(List.of("960001_960101"), entities(list(ADMIN, "monitorName", "alarm-mon-a", "attributeType", "AVAILABILITY")));
		assertEquals(List.of("960001_960101"), entities(list(ADMIN, "resourceId", "960001", "acknowledged", true)));
		assertEquals(List.of("960001_960100"), entities(list(ADMIN, "resourceId", "960001", "searchFilter", "message:CRITICAL;unknown:x")));
		assertEquals(List.of("960001_960101"), entities(list(ADMIN, "resourceId", "960001", "startTime", AlarmTestData.NOW - 3500)));
		// includeSubLevel adds the alarms of child object 960004.
		assertTrue(entities(list(ADMIN, "resourceId", "960001", "includeSubLevel", true)).contains("960004_960103"));
		JsonNode group = list(ADMIN, "monitorGroupId", "960003");
		assertEquals(List.of("960002_960100"), entities(group));
		assertEquals(1, group.at("/meta/alarmSummary/warning/count").asInt());
		// A LABEL custom field matches both 960001 alarms, while an unknown field type matches
		// none.
		assertEquals(List.of("960001_960100", "960001_960101"), entities(list(ADMIN, "customFieldName", "AlarmField", "customFieldValue", "blue", "customFieldType", "LABEL")));
		assertEquals(List.of(), entities(list(ADMIN, "customFieldName", "AlarmField", "customFieldValue", "blue", "customFieldType", "NOSUCHTYPE")));
		List<String> category = entities(list(ADMIN, "category", "ATG", "attributeId", "960100"));
		assertTrue(category.containsAll(List.of("960001_960100", "960002_960100")));
		// Sent to the DAO without a field type, the name and value have no effect: the result
		// equals the monitor-type-only list.
		ListAlarmsRequestDTO nameAndValueOnly = dto(ListAlarmsRequestDTO.class, "monitorType", "AlarmTestType", "customFieldName", "AlarmField", "customFieldValue", "blue");
		assertEquals(entities(list(ADMIN, "monitorType", "AlarmTestType")), entities(new ObjectMapper().valueToTree(new APMAlarmDao().getAlerts(nameAndValueOnly, dto(APMPaginationRequestDTO.class), ADMIN))));
	}

	@Test
	void operatorSeesOnlyAssignedGroups() throws Exception {
		ApiTestSupport.user(960901, "alarmop", "OPERATOR");
		sql("INSERT INTO AM_USERRESOURCESTABLE VALUES (960901, 960003) ON CONFLICT DO NOTHING");
		APMUser operator = new APMUser(960901, "alarmop", "OPERATOR");
		// The operator assigned 960003 sees only the 960002 alarm, and asking for 960001 gives an
		// empty list rather than an error.
		assertEquals(List.of("960002_960100"), entities(list(operator)));
		assertEquals(List.of(), entities(list(operator, "resourceId", "960001")));
	}

	@Test
	void conflictingFiltersGive400() throws Exception {
		// Conflicting filters throw APMAPIException: monitorName with resourceId gives status 400,
		// duration with startTime has its own message, and a custom field name without a value
		// gives INVALID_REQUEST_PARAMS.
		APMAPIException e = assertThrows(APMAPIException.class, () -> list(ADMIN, "monitorName", "a", "resourceId", "1"));
		assertEquals(400, e.getHttpStatus().getStatusCode());
		assertEquals("monitorName cannot be combined with resourceId, monitor group, custom field, monitor type, category, onlyMonitors or onlyMonitorGroups.", e.getMessage());
		e = assertThrows(APMAPIException.class, () -> list(ADMIN, "duration", "1d", "startTime", 1L));
		assertEquals("duration cannot be combined with startTime or endTime.", e.getMessage());
		e = assertThrows(APMAPIException.class, () -> list(ADMIN, "customFieldName", "AlarmField"));
		assertEquals("INVALID_REQUEST_PARAMS", e.getErrorCode());
	}

	@Test
	void trapsAndJmxNotifications() throws Exception {
		// alertGroup switches the source: configured traps appear as 960001_3200, unsolicited
		// traps carry hostName, and JMX notifications can be filtered by resource or by category.
		JsonNode configured = list(ADMIN, "alertGroup", "ConfiguredTraps", "duration", "1h");
		assertTrue(entities(configured).contains("960001_3200"));
		assertTrue(configured.at("/meta/alarmSummary/warning/count").asInt() >= 1);
		JsonNode unsolicited = list(ADMIN, "alertGroup", "UnsolicitedTraps", "severity", "critical");
		assertTrue(unsolicited.toString().contains("\"hostName\":\"alarmtrap-host\""));
		assertEquals(List.of("960005_3300"), entities(list(ADMIN, "alertGroup", "JMXNotifications", "resourceId", "960005")));
		assertTrue(entities(list(ADMIN, "alertGroup", "JMXNotifications", "category", "MOM")).contains("960005_3300"));
	}

	/**
	 * Runs an action with a null first argument and a comma-separated entity list, returning the
	 * response message.
	 */
	String act(APMUser user, String type, String entity) throws Exception {
		return service.performAlarmsAction(null, dto(AlarmsActionRequestDTO.class, "type", type, "entity", entity), user).getMessage();
	}

	@Test
	void performAlarmsActionChangesTheAlerts() throws Exception {
		// pickup sets the technician to the acting user and unpickup empties it. Clear sets the
		// severity text to Clear, after which the history of 960002, read with 5 as filter, counts
		// one record.
		assertEquals("The alarms are picked up.", act(ADMIN, "pickup", "960002_960100"));
		assertEquals("admin", list(ADMIN, "resourceId", "960002").at("/data/0/technician").asText());
		act(ADMIN, "unpickup", "960002_960100");
		assertEquals("", list(ADMIN, "resourceId", "960002").at("/data/0/technician").asText());
		assertEquals("The alarms are cleared.", act(ADMIN, "Clear", "960002_960100"));
		assertEquals("Clear", list(ADMIN, "resourceId", "960002").at("/data/0/severityText").asText());
		assertEquals(1, new ObjectMapper().valueToTree(new APMAlarmService().getEventHistory(960002L, "960100", -1L, -1L, 5, 10, 0, 1)).get("recordsTotal").asInt());
		// When one entity in the list is unknown, the call returns a partial-failure message
		// instead of throwing.
		assertEquals("The pickup action failed for some of the alarms.", act(ADMIN, "pickup", "960002_960100,960999_1"));
	}

	@Test
	void alarmActionRulesAndErrors() throws Exception {
		APMUser operator = new APMUser(960901, "alarmop", "OPERATOR");
		// Without the allowClearAlarms row both a USERS user and an operator are refused. With it
		// set to true the operator may clear, and the row is removed again afterwards.
		sql("DELETE FROM AM_GLOBALCONFIG WHERE NAME = 'allowClearAlarms'");
		for (APMUser user : new APMUser[] { new APMUser(960902, "alarmuser", "USERS"), operator }) {
			APMAPIException e = assertThrows(APMAPIException.class, () -> act(user, "clear", "960001_960100"));
			assertEquals("You are not allowed to clear alarms.", e.getMessage());
		}
		sql("INSERT INTO AM_GLOBALCONFIG VALUES ('allowClearAlarms', 'true')");
		assertEquals("The alarms are cleared.", act(operator, "clear", "960001_3200"));
		sql("DELETE FROM AM_GLOBALCONFIG WHERE NAME = 'allowClearAlarms'");
		// An empty entity fails validation, a single unknown entity fails with status 500, and a
		// list holding only a comma fails as an unpickup.
		assertEquals("entity is required.", assertThrows(APMAPIException.class, () -> act(ADMIN, "pickup", "")).getMessage());
		APMAPIException failed = assertThrows(APMAPIException.class, () -> act(ADMIN, "pickup", "960999_1"));
		assertEquals(500, failed.getHttpStatus().getStatusCode());
		assertEquals("The pickup action failed.", failed.getMessage());
		assertEquals("The unpickup action failed.", assertThrows(APMAPIException.class, () -> act(ADMIN, "unpickup", ",")).getMessage());
	}

	@Test
	void diagnosticsAlerts() throws Exception {
		// The seeded diagnostics alert is listed as Open. SaveComment and then Discard remove it
		// from the list; stripped of list brackets, Discard's data maps the alert id to
		// result=true.
		assertTrue(new ObjectMapper().writeValueAsString(service.getDiagnosticsAlerts().getData()).contains("\"alertId\":\"alarmtest-diag\",\"state\":\"Open\",\"diagosticName\":\"Disk space\""));
		DiagnosticsAlertActionRequestDTO comment = dto(DiagnosticsAlertActionRequestDTO.class, "type", "SaveComment", "alertId", "alarmtest-diag", "comment", "checked");
		assertEquals("The comment is saved.", service.performDiagnosticsAlertsAction(comment, ADMIN).getMessage());
		assertEquals("{alarmtest-diag={result=true}}", service.performDiagnosticsAlertsAction(dto(DiagnosticsAlertActionRequestDTO.class, "type", "Discard", "alertId", "alarmtest-diag"), ADMIN).getData().toString().replaceAll("[\\[\\]]", ""));
		assertTrue(!new ObjectMapper().writeValueAsString(service.getDiagnosticsAlerts().getData()).contains("alarmtest-diag"));
		// A missing alertId or type is reported by name.
		APMAPIException e = assertThrows(APMAPIException.class, () -> service.performDiagnosticsAlertsAction(dto(DiagnosticsAlertActionRequestDTO.class, "type", "discard"), ADMIN));
		assertEquals("alertId is required.", e.getMessage());
		assertEquals("type is required.", assertThrows(APMAPIException.class, () -> service.performDiagnosticsAlertsAction(dto(DiagnosticsAlertActionRequestDTO.class), ADMIN)).getMessage());
	}

	@Test
	void exportAlarmHistory() throws Exception {
		// Exports the history of two entities as PDF and as Excel. The file name has a date of
		// three numeric parts and the matching extension, and the body starts with %PDF or, for
		// Excel, with byte 0xD0 and is longer than 1000 bytes.
		for (String type : new String[] { "pdf", "excel" }) {
			Map<String, Object> written = new HashMap<>();
			service.exportAlarmHistory(null, AlarmTestData.response(written), dto(AlarmsActionRequestDTO.class, "type", type, "entity", "960001_960100,960004_960103"), ADMIN);
			String disposition = (String) written.get("setHeader:Content-Disposition");
			assertTrue(disposition.matches("attachment; filename=AlarmHistory_\\d+-\\d+-\\d+\\." + (type.equals("pdf") ? "pdf" : "xls")), disposition);
			byte[] body = AlarmTestData.body(written);
			assertTrue(type.equals("pdf") ? new String(body, 0, 4).equals("%PDF") : (body[0] & 0xff) == 0xD0 && body.length > 1000);
		}
	}
}
