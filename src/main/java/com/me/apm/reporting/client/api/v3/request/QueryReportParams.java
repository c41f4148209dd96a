/*
 * Form fields of a query report save: id, name, description, the query text and its placeholders,
 * all as posted; reportId reads 0 when absent.
 */
package com.me.apm.reporting.client.api.v3.request;

import javax.ws.rs.FormParam;

public class QueryReportParams {
	@FormParam("reportid")
	private long reportId;

	@FormParam("reportname")
	private String reportName;

	@FormParam("description")
	private String description;

	@FormParam("query")
	private String query;

	/** Placeholder values as a JSON object, name to value. */
	@FormParam("placeholders")
	private String placeholders;

	public long getReportId() {
		return reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public String getDescription() {
		return description;
	}

	public String getQuery() {
		return query;
	}

	public String getPlaceholders() {
		return placeholders;
	}
}
