/*
 * Seeds the database rows that the alarm service tests read, and supplies reflection helpers that
 * fake a request bean and a servlet response. load starts the test server support and clears
 * leftovers from earlier runs: rows whose source is in 960000-960999, trap entities and the named
 * diagnostic. It then inserts monitors, their parent-child links, attributes, alerts, an
 * annotation, events, a diagnostic alert and a custom label value. Alert times are offsets from
 * the shared NOW. response records the calls made on it into a map the caller owns, and body reads
 * back the bytes written to its output stream.
 */
package com.me.apm.alarm.api.v3.service;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.server.framework.ApiTestSupport;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/** Monitors, attributes, alerts and events of the alarm tests (ids 9600xx-9609xx). */
class AlarmTestData {
	/**
	 * Set once when the class loads, so load and the tests that check times see the same instant.
	 * Alerts are created 5000 ms before it and last modified 4000, 3000, 2000 and 1000 ms before
	 * it, which orders them by last change.
	 */
	static final long NOW = System.currentTimeMillis();

	/**
	 * start must come first because sql goes through the connection pool. The deletes run before
	 * the inserts because Alert, Event, ANNOTATION and diagnostic rows have no ON CONFLICT guard
	 * and would pile up on a rerun. Reference rows use ON CONFLICT DO NOTHING, so they stay as
	 * first inserted.
	 */
	static void load() throws Exception {
		ApiTestSupport.start();
		// The statements run in the order given. The label data of 960001 is deleted and then
		// reinserted, so that monitor ends up with exactly value 960301 ('blue'). The trap alert
		// has source 960007, which has no managed object here, so its ENTITY prefix is what
		// removes it.
		sql("DELETE FROM Alert WHERE SOURCE BETWEEN 960000 AND 960999 OR ENTITY LIKE 'alarmtrap%'",
				"DELETE FROM Event WHERE SOURCE BETWEEN 960000 AND 960999", "DELETE FROM ANNOTATION WHERE ENTITY LIKE '96000%'",
				"DELETE FROM AM_DIAGNOSTICS_ANNOTATIONS WHERE ALERT_ID = 'alarmtest-diag'",
				"DELETE FROM AM_DIAGNOSTICS_ALERTS WHERE ALERT_ID = 'alarmtest-diag'",
				"INSERT INTO AM_ManagedResourceType VALUES ('AlarmTestType', 'Alarm Test Type', 'ATG') ON CONFLICT DO NOTHING",
				"INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE) VALUES (960001, 'srv-a', 'alarm-mon-a', 'AlarmTestType'), (960002, 'srv-b', 'alarm-mon-b', 'AlarmTestType'),"
						+ " (960003, 'grp', 'alarm-group', 'HAI'), (960004, 'disk', 'alarm-disk', 'AlarmDisk'), (960005, 'jmx', 'alarm-jmx', 'JMX1.2-MX4J-RMI'), (960006, 'srv-c', 'alarm-mon-c', 'AlarmTestType') ON CONFLICT DO NOTHING",
				"INSERT INTO AM_PARENTCHILDMAPPER VALUES (960003, 960002), (960001, 960004), (960001, 960006) ON CONFLICT DO NOTHING",
				"INSERT INTO AM_ATTRIBUTES VALUES (960100, 'Health', 'Health', 'AlarmTestType', 2), (960101, 'Availability', 'Availability', 'AlarmTestType', 1),"
						+ " (960102, 'ResponseTime', 'Response Time', 'AlarmTestType', 3), (960103, 'DiskUsage', 'Disk Usage', 'AlarmDisk', 3) ON CONFLICT DO NOTHING",
				"INSERT INTO AM_ATTRIBUTES_EXT VALUES (960100, 1), (960101, 1), (960102, 1), (960103, 1) ON CONFLICT DO NOTHING",
				"INSERT INTO Alert (ENTITY, SOURCE, CATEGORY, SEVERITY, CREATETIME, MODTIME, MMESSAGE, WHO, GROUPNAME) VALUES"
						+ " ('960001_960100', 960001, '960100', 1, " + (NOW - 5000) + ", " + (NOW - 4000) + ", 'Health is <b>critical</b>', 'NULL', 'AM'),"
						+ " ('960001_960101', 960001, '960101', 1, " + (NOW - 5000) + ", " + (NOW - 3000) + ", 'Down', 'admin', 'AM'),"
						+ " ('960002_960100', 960002, '960100', 4, " + (NOW - 5000) + ", " + (NOW - 2000) + ", 'Health is warning', 'NULL', 'AM'),"
						+ " ('960004_960103', 960004, '960103', 4, " + (NOW - 5000) + ", " + (NOW - 1000) + ", 'Disk full', 'NULL', 'AM'),"
						+ " ('960005_3300', 960005, '3300', 1, " + NOW + ", " + NOW + ", 'Notification', 'NULL', 'AM'),"
						+ " ('alarmtrap-host_1', 960007, '3200', 1, " + NOW + ", " + NOW + ", 'Unsolicited', 'NULL', 'AppManager_Trap'),"
						+ " ('960001_3200', 960001, '3200', 4, " + NOW + ", " + NOW + ", 'Trap', 'NULL', 'Traps')",
				"INSERT INTO ANNOTATION VALUES ('960001_960100', " + NOW + ", 'looking into it')",
				"INSERT INTO Event (SOURCE, CATEGORY, SEVERITY, TEXT, TTIME) VALUES (960001, '960100', 1, '<ol><li>first</li></ol>', 1000), (960001, '960100', 4, 'second', 2000),"
						+ " (960001, '960100', 1, 'third<br>line', 3000), (960001, '960102', 5, 'response', 2500)",
				"INSERT INTO AM_DIAGNOSTICS_ALERTS (ALERT_ID, STATE, DIAGONISTIC_NAME, MESSAGE, MESSAGE_TIME) VALUES ('alarmtest-diag', 'Open', 'Disk space', 'Low disk space', " + NOW + ")",
				"INSERT INTO AM_MYFIELDS_METADATA VALUES (960201, 'AlarmField', 'LABEL') ON CONFLICT DO NOTHING",
				"INSERT INTO AM_MYFIELDS_TEMPLATEDATA VALUES (960301, 960201, 'blue') ON CONFLICT DO NOTHING",
				"DELETE FROM AM_MYFIELDS_LABELDATA WHERE RESOURCEID = 960001", "INSERT INTO AM_MYFIELDS_LABELDATA VALUES (960001, 960301)");
	}

	/**
	 * Each statement runs on its own through executeUpdateStmt, in argument order. A failure stops
	 * the loop and leaves the earlier statements applied.
	 */
	static void sql(String... statements) throws Exception {
		for (String statement : statements) {
			AMConnectionPool.executeUpdateStmt(statement);
		}
	}

	/** A request bean with the given fields set, as the container fills it. */
	static <T> T dto(Class<T> type, Object... fieldValues) throws Exception {
		// The type needs a no-argument constructor. fieldValues alternate name and value, so
		// dto(X.class, "id", 5L, "name", "a") sets id to 5 and name to "a". An odd count fails on
		// the last name. getDeclaredField only sees fields declared on the type itself, not
		// inherited ones.
		T dto = type.getDeclaredConstructor().newInstance();
		for (int i = 0; i < fieldValues.length; i += 2) {
			Field field = type.getDeclaredField((String) fieldValues[i]);
			// Lets private fields be set directly, the way a container binds a request bean.
			field.setAccessible(true);
			field.set(dto, fieldValues[i + 1]);
		}
		return dto;
	}

	/** A response that keeps its headers and body; the body is under the key "body". */
	static HttpServletResponse response(Map<String, Object> written) {
		// The stream goes into the map before any write, so body works even when nothing is
		// written; it then returns an empty array.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		written.put("body", body);
		// Only the single-byte write is overridden, and OutputStream's array writes fall back to
		// it one byte at a time. isReady answers true and the listener is ignored because every
		// write completes at once.
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// getOutputStream returns the capturing stream. Any other call that has arguments is
		// stored under the method name, plus ":" and the first argument when there are several,
		// with the last argument as the value. For example, setHeader("Content-Type", "x") stores
		// "setHeader:Content-Type" -> "x" and setStatus(200) stores "setStatus" -> 200. A repeat
		// call overwrites the earlier value. Every other call returns null.
		return (HttpServletResponse) Proxy.newProxyInstance(AlarmTestData.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
			if (method.getName().equals("getOutputStream")) {
				return out;
			}
			if (args != null) {
				written.put(method.getName() + (args.length > 1 ? ":" + args[0] : ""), args[args.length - 1]);
			}
			return null;
		});
	}

	/**
	 * The map must come from response, which put the stream under "body".
	 */
	static byte[] body(Map<String, Object> written) {
		return ((ByteArrayOutputStream) written.get("body")).toByteArray();
	}
}
