/*
 * Form fields of an alarm report save. reportId 0, also the value when absent, creates a new
 * configuration and any other id updates that one; severity 0 matches every severity and period
 * must be 0 to 3.
 */
package com.me.apm.reporting.client.api.v3.request;

import javax.ws.rs.FormParam;

public class AlarmReportSaveRequestParams {
	@FormParam("reportid")
	private long reportId;

	@FormParam("reportname")
	private String reportName;

	@FormParam("description")
	private String description;

	@FormParam("resourceids")
	private String resourceIds;

	@FormParam("severity")
	private int severity;

	@FormParam("period")
	private int period;

	public long getReportId() {
		return reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public String getDescription() {
		return description;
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
}
