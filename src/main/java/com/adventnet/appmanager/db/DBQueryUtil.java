package com.adventnet.appmanager.db;

import com.adventnet.appmanager.util.EnterpriseUtil;

import java.util.Collections;

public class DBQueryUtil {

	public static boolean isPgsql() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.db.url", "").startsWith("jdbc:postgresql");
	}

	public static boolean isMssql() {
		return EnterpriseUtil.getAMServerProperties().getProperty("am.db.url", "").startsWith("jdbc:sqlserver");
	}

	public static String getInPreparedStmt(int count) {
		return " IN (" + String.join(",", Collections.nCopies(count, "?")) + ") ";
	}

	/** Appends the page to a query that has its ORDER BY; a negative count means all rows. */
	public static String addLimit(String query, int start, int count, String column, boolean flag) {
		if (isMssql()) {
			return query + " OFFSET " + start + " ROWS" + (count < 0 ? "" : " FETCH NEXT " + count + " ROWS ONLY");
		}
		return query + " LIMIT " + (count < 0 ? "ALL" : count) + " OFFSET " + start;
	}

	public static String getTopNValues(String query, int count) {
		return isMssql() ? query.replaceFirst("(?i)^SELECT", "SELECT TOP " + count) : query + " LIMIT " + count;
	}
}
