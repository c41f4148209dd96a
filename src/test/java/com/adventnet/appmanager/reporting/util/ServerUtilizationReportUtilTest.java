/*
 * Integration tests of ServerUtilizationReportUtil against the database that ApiTestSupport
 * starts. data() runs once for the class, deleting and reseeding rows for resource IDs 880001 to
 * 880012. The seed holds two servers, two disks under the first, archived min/max/avg rows around
 * T0, raw polled samples at mon10, mon20 and tue10, and a business-hours period. Each test calls
 * the util on that shared data and compares nested maps with values worked out from the seed. Only
 * diskPartitionDetails changes shared state, and it restores that state in finally.
 */
package com.adventnet.appmanager.reporting.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.appmanager.serverutilizationreport.ServerUtilizationDiskDetailsDTO;
import com.adventnet.appmanager.serverutilizationreport.ServerUtilizationMinMaxAvgDTO;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerUtilizationReportUtilTest {
	/**
	 * T0 is a fixed epoch time in milliseconds and H is one hour in milliseconds; archived rows
	 * sit at whole-hour offsets from T0.
	 */
	static final long T0 = 1_700_000_000_000L, H = 3_600_000L;
	static final List<String> SERVERS = List.of("880001", "880002");
	/**
	 * Set in data() from a Calendar in the default time zone: a Monday at hour 10 near T0, then
	 * ten hours later, then a day later.
	 */
	static long mon10, mon20, tue10;
	final ServerUtilizationReportUtil util = new ServerUtilizationReportUtil();

	static void exec(String sql, Object... args) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		ps.executeUpdate();
		AMConnectionPool.closePreparedStatement(ps);
	}

	@BeforeAll
	static void data() throws Exception {
		ApiTestSupport.start();
		for (String table : new String[] {"AM_MinMaxAvgData", "AM_DISK_MinMaxAvgData"}) {
			// Clears rows left by earlier runs first; the managed-object, parent-child and
			// business-hours inserts use ON CONFLICT DO NOTHING for the same reason.
			exec("DELETE FROM " + table + " WHERE RESID BETWEEN 880001 AND 880012");
		}
		exec("DELETE FROM HostCpuMemDataCollected WHERE RESOURCEID BETWEEN 880001 AND 880002");
		exec("DELETE FROM HostDiskUtilDataCollected WHERE RESOURCEID BETWEEN 880001 AND 880002");
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (880001, 'su-lin', 'Linux Server', 'Linux'), (880002, 'su-win', 'Windows Server', 'Windows'), (880011, 'C:', 'C:', 'Disk'), (880012, 'D:', 'D:', 'Disk') ON CONFLICT DO NOTHING");
		exec("INSERT INTO AM_PARENTCHILDMAPPER VALUES (880001, 880011), (880001, 880012) ON CONFLICT DO NOTHING");
		// The T0 - H row lies before the tested window [T0, T0 + 3H], so 999 appears in no
		// expectation. Expected hourly values divide the fourth column by the fifth, e.g. 100/4 =
		// 25.0 and 150/3 = 50.0, and the CPU average is 250/7 = 35.714.
		exec("INSERT INTO AM_MinMaxAvgData VALUES (880001, 701, ?, 100, 4, 10, 40), (880001, 701, ?, 150, 3, 20, 90), (880001, 701, ?, 999, 1, 999, 999), (880001, 702, ?, 60, 2, 28, 32), (880002, 751, ?, 20, 2, 5, 15)", T0 + H, T0 + 2 * H, T0 - H, T0 + H, T0 + H);
		// Same pattern for disks: 2000/2 = 1000.0 and 120/2 = 60.0 for C:, and 500/1 = 500.0 for
		// D:, while the 9000 row at T0 - H falls outside the window.
		exec("INSERT INTO AM_DISK_MinMaxAvgData VALUES (880011, 738, ?, 2000, 2), (880011, 711, ?, 120, 2), (880012, 738, ?, 500, 1), (880012, 738, ?, 9000, 1)", T0 + H, T0 + H, T0 + H, T0 - H);
		// With this period only the Monday 10:00 samples survive in polledDataInBusinessHours; the
		// 20:00 and Tuesday samples are left out.
		exec("INSERT INTO AM_BUSINESSHOURS VALUES ('su-week', 1, 9, 18) ON CONFLICT DO NOTHING");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(T0);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		mon10 = cal.getTimeInMillis();
		mon20 = mon10 + 10 * H;
		tue10 = mon10 + 24 * H;
		// Negative values mark samples without a value and are dropped per attribute. So Monday
		// 20:00 keeps only MEM 80, and the CPU stats (min 20, max 40, avg 30.0) come from 40 and
		// 20 alone.
		exec("INSERT INTO HostCpuMemDataCollected VALUES (880001, ?, 40, 60), (880001, ?, -1, 80), (880001, ?, 20, -1)", mon10, mon20, tue10);
		exec("INSERT INTO HostDiskUtilDataCollected VALUES (880001, ?, 70), (880001, ?, -5), (880001, ?, 50)", mon10, mon20, tue10);
	}

	/**
	 * Digs out data.MinMaxAvgData[resid][key]; resource IDs come back as Long keys although the
	 * servers are passed as strings.
	 */
	static Map stats(Map data, long resid, String key) {
		return (Map) ((Map) ((Map) data.get("MinMaxAvgData")).get(resid)).get(key);
	}

	@Test
	void attributeDataOfArchivedWindow() {
		Map data = new HashMap();
		// The three calls fill the same map, so results accumulate across attribute keys. MEM has
		// only one hourly value, hence its empty percentile.
		for (String key : new String[] {"CPU", "MEM", "DISK"}) {
			util.getAttributeData(data, Map.of("resids", new ArrayList<>(SERVERS), "attributeKey", key, "table", "AM_MinMaxAvgData", "startTime", T0, "endTime", T0 + 3 * H));
		}
		Map times = (Map) data.get("timeDataMap");
		assertEquals(Map.of(T0 + H, Map.of("CPU", 25.0, "MEM", 30.0), T0 + 2 * H, Map.of("CPU", 50.0)), times.get(880001L));
		assertEquals(Map.of(T0 + H, Map.of("CPU", 10.0)), times.get(880002L));
		assertEquals(Map.of("min", 10L, "max", 90L, "avg", 35.714, "nfpercentile", "25.0"), stats(data, 880001L, "CPU"));
		assertEquals("", stats(data, 880001L, "MEM").get("nfpercentile"));
		assertEquals(Map.of("CPU", "CPU Utilization", "MEM", "Memory Utilization", "DISK", "Disk Utilization"), data.get("attributeDetailsMap"));
	}

	@Test
	void polledDataLeavesNoValueSamplesOut() {
		Map data = util.getPolledDataMap(new ArrayList<>(SERVERS), List.of("CPU", "MEM", "DISK"), "oni");
		assertEquals(Map.of(mon10, Map.of("CPU", 40.0, "MEM", 60.0, "DISK", 70.0), mon20, Map.of("MEM", 80.0), tue10, Map.of("CPU", 20.0, "DISK", 50.0)), ((Map) data.get("timeDataMap")).get(880001L));
		assertEquals(Map.of("min", 20L, "max", 40L, "avg", 30.0, "nfpercentile", "20.0"), stats(data, 880001L, "CPU"));
		assertEquals(Map.of("min", 60L, "max", 80L, "avg", 70.0, "nfpercentile", "60.0"), stats(data, 880001L, "MEM"));
		assertEquals(50L, stats(data, 880001L, "DISK").get("min"));
		// An unknown period name still yields a time entry for each of the three sample times.
		assertEquals(3, ((Map) ((Map) util.getPolledDataMap(List.of("880001"), List.of("CPU"), "no-such-period").get("timeDataMap")).get(880001L)).size());
	}

	@Test
	void polledDataInBusinessHours() {
		Map data = util.getPolledDataMap(new ArrayList<>(SERVERS), List.of("CPU", "MEM", "DISK"), "su-week");
		assertEquals(Map.of(mon10, Map.of("CPU", 40.0, "MEM", 60.0, "DISK", 70.0)), ((Map) data.get("timeDataMap")).get(880001L));
		assertEquals(40L, stats(data, 880001L, "CPU").get("max"));
	}

	@Test
	void organizeForHtmlShowsFirstServer() {
		Map data = util.getPolledDataMap(new ArrayList<>(SERVERS), List.of("CPU", "MEM", "DISK"), "oni");
		// true returns the HTML shape for the first server only: graph points as [time, value]
		// pairs with dropped samples missing, plus its display name.
		Map html = util.organizeAttributeData(data, new ArrayList<>(SERVERS), true);
		assertEquals(List.of("graphdata", "minMaxAvgData", "configData"), new ArrayList<>(html.keySet()));
		assertEquals(Map.of("cpudata", List.of(List.of(mon10, 40.0), List.of(tue10, 20.0)), "memdata", List.of(List.of(mon10, 60.0), List.of(mon20, 80.0)), "diskdata", List.of(List.of(mon10, 70.0), List.of(tue10, 50.0))), html.get("graphdata"));
		assertTrue(html.get("minMaxAvgData").toString().contains("{\"attribute\":\"CPU\",\"minvalue\":20,\"maxvalue\":40,\"avgvalue\":30.0,\"nfpercentile\":\"20.0\"}"));
		assertEquals("Linux Server", ((Map) html.get("configData")).get("displayname"));
	}

	@Test
	void organizeForPdfDrawsChartPerServer() {
		Map data = util.getPolledDataMap(new ArrayList<>(SERVERS), List.of("CPU", "MEM", "DISK"), "oni");
		// false returns one entry per server in input order. The first gets a chart image file,
		// which is deleted after the check, and the second, with no polled samples, gets an empty
		// image path.
		Map pdf = util.organizeAttributeData(data, new ArrayList<>(SERVERS), false);
		assertEquals(List.of(880001L, 880002L), new ArrayList<>(pdf.keySet()));
		File image = new File((String) ((Map) pdf.get(880001L)).get("image"));
		assertTrue(image.getName().endsWith(".jpg") && image.length() > 0);
		image.delete();
		assertEquals("", ((Map) pdf.get(880002L)).get("image"));
		assertEquals("Windows Server", ((Map) ((Map) pdf.get(880002L)).get("configData")).get("displayname"));
	}

	@Test
	void minMaxAvgJson() {
		List<ServerUtilizationMinMaxAvgDTO> list = ServerUtilizationReportUtil.getMinMaxAvgJson(Map.of("CPU", new HashMap(Map.of("min", 1L, "max", 9L, "avg", 5.0, "nfpercentile", "9.0"))));
		assertEquals(List.of("CPU", 1L, 9L, 5.0, "9.0"), List.of(list.get(0).getAttribute(), list.get(0).getMinvalue(), list.get(0).getMaxvalue(), list.get(0).getAvgvalue(), list.get(0).getNfpercentile()));
	}

	@Test
	void ninetyFifthPercentile() {
		List<Long> values = new ArrayList<>();
		for (long v = 20; v > 0; v--) {
			values.add(v);
		}
		// The expected strings fit taking the floor(0.95·n)-th smallest value: the 19th of 20
		// values, the 1st of 2, and none, hence "", for a single value.
		assertEquals("19.0", ServerUtilizationReportUtil.getnfPercentile(values, false));
		assertEquals("2.5", ServerUtilizationReportUtil.getnfPercentile(List.of(7.0, 2.5), true));
		assertEquals("", ServerUtilizationReportUtil.getnfPercentile(List.of(7.0), true));
	}

	@Test
	void diskPartitionDetails() throws Exception {
		// Turns off reporting for attribute 736, which the test then expects as excluded column 4;
		// finally restores it so other tests and reruns see it enabled.
		exec("UPDATE AM_ATTRIBUTES SET REPORTS_ENABLED = 0 WHERE ATTRIBUTEID = 736");
		try {
			Map<String, Object> disks = ServerUtilizationReportUtil.getDiskPartitionDetails(new ArrayList<>(SERVERS), T0, T0 + 3 * H);
			assertEquals(List.of(4), disks.get("ExcludedColumns"));
			assertEquals("Total (MB)", ((Map) disks.get("headerMap")).get("att_738"));
			List<ServerUtilizationDiskDetailsDTO> list = (List) ((Map) disks.get("individualDiskDetails")).get(880001L);
			assertEquals(List.of("C:", 880011L, Map.of("738", 1000.0, "711", 60.0), "D:", Map.of("738", 500.0)), List.of(list.get(0).getDisplayName(), list.get(0).getResourceid(), list.get(0).getAttributeData(), list.get(1).getDisplayName(), list.get(1).getAttributeData()));
			// 880002 has no child disks in AM_PARENTCHILDMAPPER, so only 880001 appears, and a
			// lookup for 880002 alone gives an empty map.
			assertEquals(1, ((Map) disks.get("individualDiskDetails")).size());
		} finally {
			exec("UPDATE AM_ATTRIBUTES SET REPORTS_ENABLED = 1 WHERE ATTRIBUTEID = 736");
		}
		assertEquals(Map.of(), ServerUtilizationReportUtil.getDiskPartitionDetails(List.of("880002"), T0, T0 + 3 * H).get("individualDiskDetails"));
	}

	@Test
	void diskAttributeDisplayName() {
		assertEquals("am.webclient.hostResource.servers.pagespacefreeMB", ServerUtilizationReportUtil.getDiskAttributeDisplayName(737));
		// An attribute ID without a display name gives "".
		assertEquals("", ServerUtilizationReportUtil.getDiskAttributeDisplayName(5));
	}
}
