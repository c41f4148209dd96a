package com.me.apm.reporting.client.api.v3.enums;

/**
 * Report categories of the catalogue, each with the query that lists its reports. Advanced reports
 * are listed only to the roles that may open them.
 */
public enum Reports {
	ALARM("SELECT TYPEID, NAME FROM AM_ALARMREPORT_TYPES ORDER BY TYPEID", false),
	ADVANCED("SELECT ID, NAME FROM AM_ADVANCED_REPORTS ORDER BY ID", true),
	QUERY("SELECT ID, NAME FROM AM_QUERYREPORTS ORDER BY ID", false);

	private final String query;
	private final boolean adminOnly;

	Reports(String query, boolean adminOnly) {
		this.query = query;
		this.adminOnly = adminOnly;
	}

	public String getQuery() {
		return query;
	}

	public boolean isAdminOnly() {
		return adminOnly;
	}
}
