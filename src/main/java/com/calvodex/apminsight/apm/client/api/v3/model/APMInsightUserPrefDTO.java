package com.calvodex.apminsight.apm.client.api.v3.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The APM Insight home preference: groupTypeView ("instances" or "applications"), and whatever
 * other settings the home page keeps.
 */
public class APMInsightUserPrefDTO {
	private String groupTypeView;
	private final Map<String, Object> preferences = new LinkedHashMap<>();

	public String getGroupTypeView() {
		return groupTypeView;
	}

	public void setGroupTypeView(String groupTypeView) {
		this.groupTypeView = groupTypeView;
	}

	@JsonAnyGetter
	public Map<String, Object> getPreferences() {
		return preferences;
	}

	@JsonAnySetter
	public void setPreference(String name, Object value) {
		preferences.put(name, value);
	}
}
