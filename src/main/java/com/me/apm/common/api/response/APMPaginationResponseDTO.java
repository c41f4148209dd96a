package com.me.apm.common.api.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/** meta.pagination of a list: the page, the number of records and of pages. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class APMPaginationResponseDTO {
	private int page;
	private int records;
	private int total;

	public void setPage(int page) {
		this.page = page;
	}

	public void setRecords(int records) {
		this.records = records;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
