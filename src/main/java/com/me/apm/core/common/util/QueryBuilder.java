package com.me.apm.core.common.util;

import com.me.apm.core.common.model.QueryProperties;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Search filters: "field:text" terms separated by ";". Each term of a known field matches rows
 * whose column contains the text, ignoring case; the terms are ANDed, unknown fields are skipped.
 */
public class QueryBuilder {

	public static QueryProperties buildCondition(String searchFilter, TableMetaFactory tableMeta) {
		QueryProperties result = new QueryProperties();
		StringBuilder condition = new StringBuilder();
		for (String term : searchFilter.split(";")) {
			int colon = term.indexOf(':');
			String column = colon > 0 ? tableMeta.getColumn(term.substring(0, colon)) : null;
			if (column != null) {
				condition.append(condition.length() > 0 ? "AND " : "").append("UPPER(").append(column).append(") LIKE ? ");
				result.getValues().add("%" + term.substring(colon + 1).trim().toUpperCase() + "%");
			}
		}
		result.setConditionString(condition.toString());
		return result;
	}

	public static void setPreparedStatementValues(PreparedStatement ps, int firstIndex, QueryProperties queryProperties) throws SQLException {
		for (String value : queryProperties.getValues()) {
			ps.setString(firstIndex++, value);
		}
	}
}
