/*
 * New name (required, non-blank) and description for a report copy; no description keeps the
 * source's.
 */
package com.me.apm.reporting.client.api.v3.request;

import javax.ws.rs.FormParam;

public class GeneralReportCopyParams {
	@FormParam("reportname")
	private String reportName;

	@FormParam("description")
	private String description;

	public String getReportName() {
		return reportName;
	}

	public String getDescription() {
		return description;
	}
}
