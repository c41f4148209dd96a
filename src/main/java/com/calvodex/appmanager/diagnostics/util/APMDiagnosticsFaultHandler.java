/*
 * Reads and updates self-diagnostics alerts and their notes through AMConnectionPool.
 * getAlertsList returns the alerts not discarded, newest first. clearAlert marks one alert
 * discarded with a localized "discarded by" text. saveAnnotation inserts a note or edits one.
 */
package com.calvodex.appmanager.diagnostics.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.FormatUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's self-diagnostics alerts (AM_DIAGNOSTICS_ALERTS) with their notes
 * (AM_DIAGNOSTICS_ANNOTATIONS). A discarded alert keeps its row with STATE 'Discarded' and is no
 * longer listed.
 */
public class APMDiagnosticsFaultHandler {
	/**
	 * One shared instance; the class keeps no state between calls.
	 */
	private static final APMDiagnosticsFaultHandler INSTANCE = new APMDiagnosticsFaultHandler();

	public static APMDiagnosticsFaultHandler getInstance() {
		return INSTANCE;
	}

	/** Maps keyed by the upper-case column names, times as epoch milliseconds. */
	public List<Map<String, String>> getAlertsList() {
		List<Map<String, String>> alerts = new ArrayList<>();
		ResultSet rs = null;
		try {
			rs = AMConnectionPool.executeQueryStmt("SELECT * FROM AM_DIAGNOSTICS_ALERTS WHERE STATE != 'Discarded' ORDER BY MESSAGE_TIME DESC");
			ResultSetMetaData columns = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> alert = new HashMap<>();
				for (int i = 1; i <= columns.getColumnCount(); i++) {
					// Every column is read as text, and labels are upper-cased so the keys do not
					// depend on the database's case.
					alert.put(columns.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				alerts.add(alert);
			}
		} catch (SQLException e) {
			// On an SQL failure the alerts read so far are returned.
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return alerts;
	}

	public HashMap clearAlert(String alertId, String userName) throws SQLException {
		HashMap status = new HashMap();
		// "result" is "true" when a row was updated and "false" for an unknown alert id.
		status.put("result", String.valueOf(AMConnectionPool.executeUpdate("UPDATE AM_DIAGNOSTICS_ALERTS SET STATE = 'Discarded', STATE_DESCR = ? WHERE ALERT_ID = ?", FormatUtil.getString("am.webclient.diagnostic.discarded.by", userName), alertId) > 0));
		return status;
	}

	/** Adds a note (ID null) or edits note ID; true when a note was written. */
	public boolean saveAnnotation(Map<String, String> annotation) throws SQLException {
		// The insert takes ALERT_ID from the alerts table, so a note for a non-existent alert
		// inserts nothing and the method returns false.
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(annotation.get("ID") == null
				? "INSERT INTO AM_DIAGNOSTICS_ANNOTATIONS (NOTE, USERNAME, MODTIME, ALERT_ID) SELECT ?, ?, ?, ALERT_ID FROM AM_DIAGNOSTICS_ALERTS WHERE ALERT_ID = ?"
				: "UPDATE AM_DIAGNOSTICS_ANNOTATIONS SET NOTE = ?, USERNAME = ?, MODTIME = ? WHERE ALERT_ID = ? AND ID = ?");
		try {
			ps.setString(1, annotation.get("NOTE"));
			// The map key USER fills the USERNAME column.
			ps.setString(2, annotation.get("USER"));
			ps.setLong(3, System.currentTimeMillis());
			ps.setString(4, annotation.get("ALERT_ID"));
			if (annotation.get("ID") != null) {
				// Parameter 5 exists only in the update statement; a non-numeric ID throws
				// NumberFormatException.
				ps.setLong(5, Long.parseLong(annotation.get("ID")));
			}
			return ps.executeUpdate() > 0;
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
}
