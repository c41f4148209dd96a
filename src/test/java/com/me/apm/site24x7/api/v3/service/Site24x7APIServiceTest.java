/*
 * Checks Site24x7APIService's monitor-group event listing and per-category event counts against
 * rows inserted once before all tests. data() builds a group tree, an APM application reached
 * through one of its instances, transaction events, and alerts aged a set number of minutes before
 * NOW. The events and counts helpers flatten the service's nested results into strings and sorted
 * maps, so each assertion compares plain text. The tests themselves insert nothing, so they all
 * read the same rows.
 */
package com.me.apm.site24x7.api.v3.service;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.me.apm.common.api.v3.model.EventsAPIRequestParams;
import com.me.apm.site24x7.api.v3.model.ChartData;
import com.me.apm.site24x7.api.v3.model.EventSummary;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Group 9190100 holds Linux 9190110, query 9190113 and group 9190101 with MySQL 9190111 and instance 9190112 (application 9190120). */
class Site24x7APIServiceTest {
	/**
	 * Captured once at class load; every inserted time and explicit window is an offset from it,
	 * e.g. an alert aged 2880 minutes sits at NOW - 172,800,000 ms.
	 */
	private static final long NOW = System.currentTimeMillis();
	/**
	 * One minute in milliseconds; 1440 * MIN is one day.
	 */
	private static final long MIN = 60000;

	@BeforeAll
	static void data() throws Exception {
		ApiTestSupport.start();
		// ON CONFLICT DO NOTHING keeps rows left by an earlier run, so data() can run again on the
		// same database.
		sql("INSERT INTO AM_ManagedResourceType (RESOURCETYPE, DISPLAYNAME, RESOURCEGROUP) VALUES ('Site24Linux', 'Linux', 'SYS'), ('Site24MySQL', 'MySQL', 'DBS') ON CONFLICT DO NOTHING");
		// web2 (9190114) is left out of the mapping below, so its alert must never show up; group
		// 9190102 gets no children and serves the empty counts case.
		sql("INSERT INTO AM_ManagedObject (RESOURCEID, DISPLAYNAME, TYPE) VALUES (9190100, 'Shop', 'HAI'), (9190101, 'Shop DB', 'HAI'), (9190110, 'web1', 'Site24Linux'), (9190111, 'db1', 'Site24MySQL'), (9190112, 'shop-java', 'APM-Insight-Instance'), (9190113, 'orders', 'QueryMonitor'), (9190114, 'web2', 'Site24Linux'), (9190120, 'Shop App', 'APM-Insight-Application'), (9190102, 'Empty', 'HAI') ON CONFLICT DO NOTHING");
		sql("INSERT INTO AM_PARENTCHILDMAPPER (PARENTID, CHILDID) VALUES (9190100, 9190101), (9190100, 9190110), (9190100, 9190113), (9190101, 9190111), (9190101, 9190112) ON CONFLICT DO NOTHING");
		// Links instance 9190112 to application 9190120; this is the only path from the group to
		// the transaction events.
		sql("INSERT INTO apm_instances (RESOURCEID, APPLICATIONID, TYPE) VALUES (9190112, 9190120, 'JAVA') ON CONFLICT DO NOTHING");
		// The insert below has no conflict clause, so earlier rows are deleted first; otherwise
		// each run would add duplicate events.
		sql("DELETE FROM APM_TXN_EVENTS WHERE APPLICATIONID = 9190120");
		// GET /cart is the key transaction, critical and 5 minutes old; POST /pay is not key, has
		// severity 5 and is 2 minutes old.
		sql("INSERT INTO APM_TXN_EVENTS (APPLICATIONID, TXNID, TXNNAME, TXNTYPE, KEYTXN, SEVERITY, MESSAGE, TTIME) VALUES (9190120, 1, 'GET /cart', 'WEB', 1, 1, 'slow', " + (NOW - 5 * MIN) + "), (9190120, 2, 'POST /pay', 'WEB', 0, 5, 'fast', " + (NOW - 2 * MIN) + ")");
		// Each row holds entity, source monitor, severity and age in minutes.
		Object[][] alerts = { { "9190110_1", 9190110, 1, 10 }, { "9190110_2", 9190110, 5, 5 }, { "9190110_3", 9190110, 4, 20 }, { "9190111_1", 9190111, 1, 2880 }, { "9190111_2", 9190111, 5, 1 },
				{ "9190112_1", 9190112, 1, 3 }, { "9190113_1", 9190113, 4, 3 }, { "9190114_1", 9190114, 1, 1 } };
		for (Object[] alert : alerts) {
			// The upsert on ENTITY rewrites SEVERITY and MODTIME on a rerun, so modification ages
			// count from this run's NOW.
			PreparedStatement ps = AMConnectionPool.getPreparedStatement("INSERT INTO Alert (ENTITY, SOURCE, CATEGORY, SEVERITY, CREATETIME, MODTIME, MMESSAGE) VALUES (?, ?, '1', ?, ?, ?, 'msg') ON CONFLICT (ENTITY) DO UPDATE SET SEVERITY = EXCLUDED.SEVERITY, MODTIME = EXCLUDED.MODTIME");
			ps.setString(1, (String) alert[0]);
			ps.setLong(2, (Integer) alert[1]);
			ps.setInt(3, (Integer) alert[2]);
			// The int age times the long MIN gives a long, e.g. 2880 * 60000 = 172,800,000 ms.
			ps.setLong(4, NOW - (Integer) alert[3] * MIN);
			ps.setLong(5, NOW - (Integer) alert[3] * MIN);
			ps.executeUpdate();
			ps.close();
		}
	}

	private static void sql(String sql) throws Exception {
		AMConnectionPool.executeUpdateStmt(sql);
	}

	/**
	 * With no codes, List.of gives an empty list.
	 */
	private static EventsAPIRequestParams params(long haId, String category, String duration, long start, long end, boolean current, String... codes) {
		EventsAPIRequestParams params = new EventsAPIRequestParams();
		params.setHaId(haId);
		params.setCategory(category);
		params.setDuration(duration);
		params.setStartTime(start);
		params.setEndTime(end);
		params.setIncludeCurrentStatus(current);
		params.setCategoryCodes(List.of(codes));
		return params;
	}

	/** Each entry as "id name type: event, event", events by entity or transaction name. */
	private static List<String> events(String category, String duration, long start, long end, boolean current) throws Exception {
		// Alert events are shown by their entity; transaction events carry no entity and fall back
		// to their name.
		return Site24x7APIService.getMonitorGroupEventsData(params(9190100, category, duration, start, end, current)).stream()
				.map(e -> e.get("id") + " " + e.get("name") + " " + e.get("type") + ": " + ((List<Map<String, Object>>) e.get("events")).stream().map(ev -> String.valueOf(ev.getOrDefault("entity", ev.get("name")))).collect(Collectors.joining(", ")))
				.collect(Collectors.toList());
	}

	/** Category to "severity code=total label name [sub-types]" of each severity. */
	private static Map<String, String> counts(long haId, String duration, boolean current, String... codes) {
		Map<String, String> result = new TreeMap<>();
		// Start and end are 0 and no category is set, so only the duration, the current-status
		// flag and the codes select the data.
		for (Map.Entry<String, EventSummary> summary : new Site24x7APIService().getMonitorGroupEventsCount(params(haId, null, duration, 0, 0, current, codes)).entrySet()) {
			StringBuilder text = new StringBuilder(summary.getValue().getTitleKey());
			// The copy into a TreeMap prints severity keys as "0" then "1", whatever map the
			// service returns.
			for (Map.Entry<String, ChartData> chart : new TreeMap<>(summary.getValue().getSeverityData()).entrySet()) {
				ChartData data = chart.getValue();
				text.append(" | ").append(chart.getKey()).append("=").append(data.getTotalCount()).append(" ").append(data.getLabelKey()).append(" ").append(data.getCategoryDisplayName()).append(" ").append(data.getSubTypes());
			}
			result.put(summary.getKey(), text.toString());
		}
		return result;
	}

	@Test
	void eventsOfServersDatabasesInstancesAndQueries() throws Exception {
		// web1's severity-5 alert, 5 minutes old, is not listed, while its critical and warning
		// alerts are; web2 is outside the tree.
		assertEquals(List.of("9190110 web1 Site24Linux: 9190110_1, 9190110_3"), events("servers", "1H", 0, 0, false));
		// db1's critical alert is two days old, outside the hour, and its severity-5 alert is not
		// listed.
		assertEquals(List.of(), events("databases", "1H", 0, 0, false));
		// An explicit three-day window reaches the 2880-minute alert.
		assertEquals(List.of("9190111 db1 Site24MySQL: 9190111_1"), events("databases", null, NOW - 3 * 1440 * MIN, NOW, false));
		// Including current status lists the two-day-old critical alert even under 1H.
		assertEquals(List.of("9190111 db1 Site24MySQL: 9190111_1"), events("databases", "1H", 0, 0, true));
		// The 3-minute instance alert is found through subgroup 9190101 and fits in 15 minutes.
		assertEquals(List.of("9190112 shop-java APM-Insight-Instance: 9190112_1"), events("instances", "15M", 0, 0, false));
		// With no duration and zero bounds, the query's warning alert is still listed.
		assertEquals(List.of("9190113 orders QueryMonitor: 9190113_1"), events("queries", null, 0, 0, false));
		// An unknown category yields an empty list, not an exception.
		assertEquals(List.of(), events("hosts", "1H", 0, 0, true));
	}

	@Test
	void eventsOfTransactionsAndKeyTransactions() throws Exception {
		// Transaction events are grouped under the application, and the severity-5 POST /pay is
		// listed, unlike the severity-5 alerts above.
		assertEquals(List.of("9190120 Shop App APM-Insight-Application: GET /cart, POST /pay"), events("transactions", "1H", 0, 0, false));
		// Only the row with KEYTXN = 1 qualifies.
		assertEquals(List.of("9190120 Shop App APM-Insight-Application: GET /cart"), events("key_transactions", null, NOW - 10 * MIN, NOW, false));
		// The window ends a day ago, and both events are minutes old.
		assertEquals(List.of(), events("transactions", null, NOW - 3 * 1440 * MIN, NOW - 1440 * MIN, false));
	}

	@Test
	void countsByCategoryWithTheChartOfEachSeverity() {
		Map<String, String> counts = counts(9190100, "1H", false, "SYS", "DBS", "APM", "QUE", "KTXN");
		// web1's critical and severity-5 alerts count once each, and its warning alert counts in
		// neither key.
		assertEquals("dashboard.servers.title | 0=1 dashboard.servers.critical Servers [{name=Site24Linux, count=1}] | 1=1 dashboard.servers.clear Servers [{name=Site24Linux, count=1}]", counts.get("servers"));
		// db1's critical alert is outside the hour, so only its recent severity-5 alert counts.
		assertEquals("dashboard.databases.title | 0=0 dashboard.databases.critical Databases [] | 1=1 dashboard.databases.clear Databases [{name=Site24MySQL, count=1}]", counts.get("databases"));
		assertEquals("dashboard.instances.title | 0=1 dashboard.instances.critical APM Insight Instance [{name=APM-Insight-Instance, count=1}] | 1=0 dashboard.instances.clear APM Insight Instance []", counts.get("instances"));
		// The query's only alert is a warning, so both counts are zero.
		assertEquals("dashboard.queries.title | 0=0 dashboard.queries.critical Query Monitors [] | 1=0 dashboard.queries.clear Query Monitors []", counts.get("queries"));
		// Key transactions get only a critical entry, from GET /cart.
		assertEquals("dashboard.key.transactions.title | 0=1 dashboard.key.transactions.critical Key Transactions [{name=KTXN, count=1}]", counts.get("key_transactions"));
		// Five codes give exactly these five categories.
		assertEquals(5, counts.size());
		// Including current status moves db1's old critical alert into the count.
		assertTrue(counts(9190100, "1H", true, "DBS").get("databases").contains("0=1 dashboard.databases.critical Databases [{name=Site24MySQL, count=1}]"));
		// GET /cart counts as critical and POST /pay in key "1".
		assertEquals(Map.of("transactions", "dashboard.transactions.title | 0=1 dashboard.transactions.critical Transactions [{name=TXN, count=1}] | 1=1 dashboard.transactions.clear Transactions [{name=TXN, count=1}]"), counts(9190100, "1H", false, "TXN"));
		assertEquals(Map.of("transactions", "dashboard.transactions.title | 0=1 dashboard.transactions.critical Transactions [{name=TXN, count=1}] | 1=1 dashboard.transactions.clear Transactions [{name=TXN, count=1}]",
				"key_transactions", counts.get("key_transactions")), counts(9190100, "1H", false, "TXN", "KTXN"));
		// A group with no children still returns both severities, with zero counts and empty
		// sub-types.
		assertEquals(Map.of("transactions", "dashboard.transactions.title | 0=0 dashboard.transactions.critical Transactions [] | 1=0 dashboard.transactions.clear Transactions []"), counts(9190102, null, false, "TXN"));
		// "2H" is rejected, while "1H" and "15M" are accepted above.
		assertThrows(IllegalArgumentException.class, () -> counts(9190100, "2H", false, "SYS"));
	}
}
