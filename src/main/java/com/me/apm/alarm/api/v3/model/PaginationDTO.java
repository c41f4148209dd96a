/*
 * Filled through setters and written from its fields (visibility ANY); without a JsonInclude rule,
 * data is written as null when never set.
 */
package com.me.apm.alarm.api.v3.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.HashMap;
import java.util.List;

/** One page of a table in the DataTables server-side format. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PaginationDTO {
	/**
	 * DataTables matches this against the draw number it sent, to pair replies with requests.
	 */
	private int draw;
	private long recordsTotal;
	private long recordsFiltered;
	private List<HashMap<String, Object>> data;

	public void setDraw(int draw) {
		this.draw = draw;
	}

	public void setRecordsTotal(long recordsTotal) {
		this.recordsTotal = recordsTotal;
	}

	public void setRecordsFiltered(long recordsFiltered) {
		this.recordsFiltered = recordsFiltered;
	}

	public void setData(List<HashMap<String, Object>> data) {
		this.data = data;
	}
}
