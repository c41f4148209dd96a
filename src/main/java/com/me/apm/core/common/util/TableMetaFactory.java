package com.me.apm.core.common.util;

import java.util.HashMap;
import java.util.Map;

/** Maps the field names of an API's search filter to SQL columns, from registered enums. */
public class TableMetaFactory {

	/** Implemented by the registered enums: each constant names a field, this is its column. */
	public interface Column {
		String getColumn();
	}

	private final Map<String, String> columns = new HashMap<>();

	public static TableMetaFactory createFactory() {
		return new TableMetaFactory();
	}

	public boolean isEmpty() {
		return columns.isEmpty();
	}

	public void registerEnum(Class<? extends Enum<?>> meta) {
		for (Enum<?> field : meta.getEnumConstants()) {
			columns.put(field.name().toLowerCase(), ((Column) field).getColumn());
		}
	}

	public String getColumn(String field) {
		return columns.get(field.trim().toLowerCase());
	}
}
