/*
 * Response body holding the list of placeholder names of a query report, returned as given.
 */
package com.adventnet.appmanager.customqueryreport.dto;

import java.util.List;

public class QueryReportPlaceholdersResponseDTO {
	private final List<String> placeholders;

	public QueryReportPlaceholdersResponseDTO(List<String> placeholders) {
		this.placeholders = placeholders;
	}

	public List<String> getPlaceholders() {
		return placeholders;
	}
}
