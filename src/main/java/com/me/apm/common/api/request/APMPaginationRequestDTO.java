package com.me.apm.common.api.request;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/** Paging of a list: 1-based page, rows per page (0 or less: unpaged). */
public class APMPaginationRequestDTO {
	@QueryParam("page")
	@DefaultValue("1")
	private int page = 1;

	@QueryParam("rows")
	@DefaultValue("25")
	private int rows = 25;

	public int getPage() {
		return page;
	}

	public int getRows() {
		return rows;
	}
}
