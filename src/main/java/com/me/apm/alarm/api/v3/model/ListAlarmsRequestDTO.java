/*
 * Holds the alarm-list filters that JAX-RS injects straight into the annotated fields from the
 * query string; callers read them back raw or, for multi-value filters, as lists built by split
 * and splitLong. Only filteredResourceIdsList is not a query parameter: it is state a caller sets
 * and reads on the same request object.
 */
package com.me.apm.alarm.api.v3.model;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.QueryParam;

/**
 * Query parameters of the alarm list. Filters that take several values are comma-separated; the
 * list getters split them into a new list on every call.
 */
public class ListAlarmsRequestDTO {
	@QueryParam("alertGroup")
	private String alertGroup;

	@QueryParam("severity")
	private String severity;

	@QueryParam("sortByColumn")
	private String sortByColumn = "SEVERITY";

	@QueryParam("sortByType")
	private String sortByType = "DESC";

	/**
	 * A primitive, so an absent limit reads 0; nothing here treats 0 specially.
	 */
	@QueryParam("limit")
	private int limit;

	@QueryParam("searchFilter")
	private String searchFilter;

	@QueryParam("duration")
	private String duration;

	@QueryParam("startTime")
	private Long startTime;

	@QueryParam("endTime")
	private Long endTime;

	/**
	 * Boolean rather than boolean, so null means the parameter was absent and can be told apart
	 * from false; includeSubLevel works the same way.
	 */
	@QueryParam("acknowledged")
	private Boolean acknowledged;

	@QueryParam("attributeType")
	private String attributeType;

	@QueryParam("attributeId")
	private String attributeId;

	/**
	 * Primitive flags read false when the parameter is absent.
	 */
	@QueryParam("onlyMonitorGroups")
	private boolean onlyMonitorGroups;

	@QueryParam("onlyMonitors")
	private boolean onlyMonitors;

	@QueryParam("includeSubLevel")
	private Boolean includeSubLevel;

	@QueryParam("excludeUnmanaged")
	private boolean excludeUnmanaged;

	@QueryParam("managedServerId")
	private String managedServerId;

	@QueryParam("resourceId")
	private String resourceId;

	@QueryParam("monitorName")
	private String monitorName;

	@QueryParam("monitorGroup")
	private String monitorGroup;

	@QueryParam("monitorGroupId")
	private String monitorGroupId;

	@QueryParam("monitorType")
	private String monitorType;

	@QueryParam("category")
	private String category;

	@QueryParam("customFieldName")
	private String customFieldName;

	@QueryParam("customFieldValue")
	private String customFieldValue;

	@QueryParam("customFieldType")
	private String customFieldType;

	@QueryParam("customFieldValueId")
	private String customFieldValueId;

	/**
	 * Starts as an empty list, and is null only if a caller sets null.
	 */
	private List<Long> filteredResourceIdsList = new ArrayList<>();

	/**
	 * Splits on commas, trims each piece and drops empty ones; null gives an empty list. Example:
	 * " 3, ,7," gives ["3", "7"].
	 */
	private static List<String> split(String value) {
		List<String> values = new ArrayList<>();
		if (value != null) {
			for (String each : value.split(",")) {
				if (!each.trim().isEmpty()) {
					values.add(each.trim());
				}
			}
		}
		return values;
	}

	/**
	 * Parses each piece from split; a piece that is not a long, as in "12,x", throws
	 * NumberFormatException out of the getter, and empty input gives an empty list.
	 */
	private static List<Long> splitLong(String value) {
		List<Long> values = new ArrayList<>();
		for (String each : split(value)) {
			values.add(Long.parseLong(each));
		}
		return values;
	}

	public String getAlertGroup() {
		return alertGroup;
	}

	public String getSeverity() {
		return severity;
	}

	public String getSortByColumn() {
		return sortByColumn;
	}

	public String getSortByType() {
		return sortByType;
	}

	public int getLimit() {
		return limit;
	}

	public String getSearchFilter() {
		return searchFilter;
	}

	public String getDuration() {
		return duration;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public Boolean isAcknowledged() {
		return acknowledged;
	}

	public String getAttributeType() {
		return attributeType;
	}

	public String getAttributeId() {
		return attributeId;
	}

	/**
	 * Overwrites the raw text, so later getAttributeIdList calls parse the new value.
	 */
	public void setAttributeId(String attributeId) {
		this.attributeId = attributeId;
	}

	public List<Long> getAttributeIdList() {
		return splitLong(attributeId);
	}

	public boolean isOnlyMonitorGroups() {
		return onlyMonitorGroups;
	}

	public boolean isOnlyMonitors() {
		return onlyMonitors;
	}

	public Boolean isIncludeSubLevel() {
		return includeSubLevel;
	}

	/**
	 * Accepts null, which puts the flag back in its absent state.
	 */
	public void setIncludeSubLevel(Boolean includeSubLevel) {
		this.includeSubLevel = includeSubLevel;
	}

	public boolean getExcludeUnmanaged() {
		return excludeUnmanaged;
	}

	/**
	 * Parsed as Integer, not Long, so an id above Integer.MAX_VALUE throws NumberFormatException.
	 */
	public List<Integer> getManagedServerIdList() {
		List<Integer> ids = new ArrayList<>();
		for (String each : split(managedServerId)) {
			ids.add(Integer.parseInt(each));
		}
		return ids;
	}

	public String getResourceId() {
		return resourceId;
	}

	public List<Long> getResourceIdList() {
		return splitLong(resourceId);
	}

	public String getMonitorName() {
		return monitorName;
	}

	public List<String> getMonitorNameList() {
		return split(monitorName);
	}

	public String getMonitorGroup() {
		return monitorGroup;
	}

	public List<String> getMonitorGroupList() {
		return split(monitorGroup);
	}

	public String getMonitorGroupId() {
		return monitorGroupId;
	}

	public List<Long> getMonitorGroupIdList() {
		return splitLong(monitorGroupId);
	}

	public String getMonitorType() {
		return monitorType;
	}

	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}

	public List<String> getMonitorTypeList() {
		return split(monitorType);
	}

	public String getCategory() {
		return category;
	}

	public List<String> getCategoryList() {
		return split(category);
	}

	public String getCustomFieldName() {
		return customFieldName;
	}

	public String getCustomFieldValue() {
		return customFieldValue;
	}

	public String getCustomFieldType() {
		return customFieldType;
	}

	public List<Long> getCustomFieldValueIdList() {
		return splitLong(customFieldValueId);
	}

	/**
	 * Returns the stored list itself, so additions by the caller change this request's state.
	 */
	public List<Long> getFilteredResourceIdsList() {
		return filteredResourceIdsList;
	}

	/**
	 * Replaces the list outright; later reads return the caller's list object.
	 */
	public void setFilteredResourceIdsList(List<Long> filteredResourceIdsList) {
		this.filteredResourceIdsList = filteredResourceIdsList;
	}
}
