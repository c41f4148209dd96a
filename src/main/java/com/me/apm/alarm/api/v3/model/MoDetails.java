/*
 * Immutable child object of a monitor: the constructor fixes all three fields, and Jackson writes
 * each from its field (visibility ANY), though only displayName has a getter.
 */
package com.me.apm.alarm.api.v3.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/** A child object of a monitor (disk, service, ...). */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MoDetails {
	private final Long resourceId;
	private final String displayName;
	private final String type;

	public MoDetails(Long resourceId, String displayName, String type) {
		this.resourceId = resourceId;
		this.displayName = displayName;
		this.type = type;
	}

	public String getDisplayName() {
		return displayName;
	}
}
