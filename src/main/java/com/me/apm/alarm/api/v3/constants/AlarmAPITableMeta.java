/*
 * Maps each alarm search field to its qualified column. The prefixes mh, a, at, rh and ad are
 * aliases that the query using these columns must define.
 */
package com.me.apm.alarm.api.v3.constants;

import com.me.apm.core.common.util.TableMetaFactory;

/** Search-filter fields of the alarm list and their columns in ALERTDETAILS. */
public enum AlarmAPITableMeta implements TableMetaFactory.Column {
	DISPLAYNAME("mh.DISPLAYNAME"),
	MONITORTYPE("mh.MONITORTYPE"),
	MESSAGE("a.MMESSAGE"),
	TECHNICIAN("a.WHO"),
	ATTRIBUTE("at.DISPLAYNAME"),
	HOSTNAME("rh.HOSTNAME"),
	IPADDRESS("rh.IPADDRESS"),
	NOTE("ad.LATESTNOTE");

	private final String column;

	AlarmAPITableMeta(String column) {
		this.column = column;
	}

	@Override
	public String getColumn() {
		return column;
	}
}
