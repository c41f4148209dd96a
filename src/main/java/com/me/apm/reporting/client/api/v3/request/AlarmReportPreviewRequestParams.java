/*
 * Query parameters of an alarm report preview. Absent numbers read as 0: severity 0 means all
 * severities, and period 0 uses startTime and endTime, epoch milliseconds as strings, when both
 * are given, otherwise the last day.
 */
package com.me.apm.reporting.client.api.v3.request;

import javax.ws.rs.QueryParam;

public class AlarmReportPreviewRequestParams {
	@QueryParam("reporttypeid")
	private long reportTypeId;

	@QueryParam("resourceids")
	private String resourceIds;

	@QueryParam("severity")
	private int severity;

	@QueryParam("period")
	private int period;

	@QueryParam("startTime")
	private String startTime;

	@QueryParam("endTime")
	private String endTime;

	public long getReportTypeId() {
		return reportTypeId;
	}

	public String getResourceIds() {
		return resourceIds;
	}

	public int getSeverity() {
		return severity;
	}

	public int getPeriod() {
		return period;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
