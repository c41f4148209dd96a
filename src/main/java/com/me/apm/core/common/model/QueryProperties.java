package com.me.apm.core.common.model;

import java.util.ArrayList;
import java.util.List;

/** A query with the search-filter condition built for it and the values its placeholders take. */
public class QueryProperties {
	private String entireQuery;
	private String conditionString;
	private final List<String> values = new ArrayList<>();

	public String getEntireQuery() {
		return entireQuery;
	}

	public void setEntireQuery(String entireQuery) {
		this.entireQuery = entireQuery;
	}

	public String getConditionString() {
		return conditionString;
	}

	public void setConditionString(String conditionString) {
		this.conditionString = conditionString;
	}

	public List<String> getValues() {
		return values;
	}
}
