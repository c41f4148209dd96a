package com.adventnet.appmanager.util;

import java.util.List;

public class AttributesGlobalCache {

	public static boolean isReportsEnabled(long attributeId) {
		return "1".equals(DBUtil.firstOf("SELECT REPORTS_ENABLED FROM AM_ATTRIBUTES WHERE ATTRIBUTEID = ?", attributeId));
	}

	/** The attribute of a resource type with this display name (AM_ATTRIBUTES), -1 when there is none. */
	public static int getAttributeIdUsingDisplayName(String displayName, String resourceType) {
		List<String> ids = DBUtil.valuesOf("SELECT ATTRIBUTEID FROM AM_ATTRIBUTES WHERE DISPLAYNAME = ? AND RESOURCETYPE = ?", displayName, resourceType);
		return ids.isEmpty() ? -1 : Integer.parseInt(ids.get(0));
	}
}
