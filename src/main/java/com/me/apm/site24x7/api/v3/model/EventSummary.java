package com.me.apm.site24x7.api.v3.model;

import java.util.Map;

/** The events of one category: ChartData by Site24x7 severity code, and the title key. */
public class EventSummary {
	private final Map<String, ChartData> severityData;
	private final String titleKey;

	public EventSummary(Map<String, ChartData> severityData, String titleKey) {
		this.severityData = severityData;
		this.titleKey = titleKey;
	}

	public Map<String, ChartData> getSeverityData() {
		return severityData;
	}

	public String getTitleKey() {
		return titleKey;
	}
}
