/*
 * The fields are set once in the constructor, and the subTypes list is kept and returned as the
 * same object, so later changes to that list show through getSubTypes.
 */
package com.me.apm.site24x7.api.v3.model;

import java.util.List;
import java.util.Map;

/** The events of one category at one severity: total, label key, category name and per-type counts. */
public class ChartData {
	private final int totalCount;
	private final String labelKey;
	private final String categoryDisplayName;
	private final List<Map<String, Object>> subTypes;

	public ChartData(int totalCount, String labelKey, String categoryDisplayName, List<Map<String, Object>> subTypes) {
		this.totalCount = totalCount;
		this.labelKey = labelKey;
		this.categoryDisplayName = categoryDisplayName;
		this.subTypes = subTypes;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public String getLabelKey() {
		return labelKey;
	}

	public String getCategoryDisplayName() {
		return categoryDisplayName;
	}

	public List<Map<String, Object>> getSubTypes() {
		return subTypes;
	}
}
