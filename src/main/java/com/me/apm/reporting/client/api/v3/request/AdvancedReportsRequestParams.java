/*
 * Form fields for saving an advanced report: name, description, module id and columns, all bound
 * by JAX-RS as raw strings with no checks.
 */
package com.me.apm.reporting.client.api.v3.request;

import javax.ws.rs.FormParam;

public class AdvancedReportsRequestParams {
	@FormParam("reportname")
	private String reportName;

	@FormParam("description")
	private String description;

	@FormParam("moduleid")
	private String moduleId;

	@FormParam("columns")
	private String columns;

	public String getReportName() {
		return reportName;
	}

	public String getDescription() {
		return description;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getColumns() {
		return columns;
	}
}
