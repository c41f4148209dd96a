/*
 * Looks up a named SQL text and fills its placeholders by plain text replacement.
 */
package com.calvodex.apminsight.framework.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Named SQL statements of apminsight-queries.properties; {0}, {1}... are filled with the arguments.
 */
public class SQLQueryAPI {

	public static String getSQLString(String queryKey, Object[] args) throws IOException {
		// The file is read again on every call.
		Properties queries = new Properties();
		try (InputStream in = SQLQueryAPI.class.getResourceAsStream("/apminsight-queries.properties")) {
			queries.load(in);
		}
		String sql = queries.getProperty(queryKey);
		for (int i = 0; i < args.length; i++) {
			// "ID={0}" with args [5] becomes "ID=5". An unknown key leaves sql null, which throws
			// here when args is non-empty.
			sql = sql.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return sql;
	}
}
