/*
 * Immutable carrier for one alarm report's id, name and time span, with its columns and rows read
 * on demand from the supplied data map.
 */
package com.adventnet.appmanager.alarmreport;

import java.util.Map;

public class AlarmReportResponseDTO {
	private final Object reportId;
	private final Object reportName;
	private final long startTime;
	private final long endTime;
	/**
	 * Held as given; the map's "columns" and "rows" entries back the two table getters.
	 */
	private final Map<String, Object> data;

	public AlarmReportResponseDTO(Object reportId, Object reportName, long startTime, long endTime, Map<String, Object> data) {
		this.reportId = reportId;
		this.reportName = reportName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.data = data;
	}

	public Object getReportId() {
		return reportId;
	}

	public Object getReportName() {
		return reportName;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Object getColumns() {
		// Null when the map has no "columns" key; a null map makes this throw.
		return data.get("columns");
	}

	public Object getRows() {
		return data.get("rows");
	}
}
