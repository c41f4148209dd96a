package com.me.apm.alarm.api.v3.model;

/** An action on alarms: pickup, unpickup or clear, or the export format pdf or excel. */
public class AlarmsActionRequestDTO {
	private String type;

	/** Comma-separated entities, each resourceId_attributeId. */
	private String entity;

	public String getType() {
		return type;
	}

	public String getEntity() {
		return entity;
	}
}
