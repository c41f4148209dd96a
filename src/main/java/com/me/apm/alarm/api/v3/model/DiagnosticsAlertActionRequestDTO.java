package com.me.apm.alarm.api.v3.model;

/** discard or savecomment on comma-separated diagnostics alert ids; id is the note to edit. */
public class DiagnosticsAlertActionRequestDTO {
	private String type;
	private String alertId;
	private String id;
	private String comment;

	public String getType() {
		return type;
	}

	public String getAlertId() {
		return alertId;
	}

	public String getId() {
		return id;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		return alertId;
	}
}
