package com.me.apm.common.api.v3.model;

import java.util.List;

/**
 * Parameters of the monitor-group events requests: the group, a Site24x7 category or a list of APM
 * category codes, and a TimePeriod code or a start and end time in epoch milliseconds.
 */
public class EventsAPIRequestParams {
	private Long haId;
	private String category;
	private List<String> categoryCodes;
	private String duration;
	private Long startTime;
	private Long endTime;
	private boolean includeCurrentStatus;

	public Long getHaId() {
		return haId;
	}

	public void setHaId(Long haId) {
		this.haId = haId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<String> getCategoryCodes() {
		return categoryCodes;
	}

	public void setCategoryCodes(List<String> categoryCodes) {
		this.categoryCodes = categoryCodes;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public boolean isIncludeCurrentStatus() {
		return includeCurrentStatus;
	}

	public void setIncludeCurrentStatus(boolean includeCurrentStatus) {
		this.includeCurrentStatus = includeCurrentStatus;
	}
}
