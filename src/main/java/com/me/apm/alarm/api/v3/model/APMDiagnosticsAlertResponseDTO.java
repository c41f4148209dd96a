/*
 * Carries one diagnostics alert into a JSON reply: code fills it only through setters, and Jackson
 * reads the private fields directly because field visibility is ANY, so each field's name is its
 * JSON key.
 */
package com.me.apm.alarm.api.v3.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/** A diagnostics alert of the server itself; serialized from its fields. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class APMDiagnosticsAlertResponseDTO {
	/**
	 * With no JsonInclude rule, any field left unset is written as null instead of being left out.
	 */
	private String alertId;
	private String state;
	/**
	 * Written under the key diagosticName exactly as spelled here; renaming the field changes the
	 * JSON key.
	 */
	private String diagosticName;
	private String message;
	private String description;
	/**
	 * Both times are held as text prepared by the caller; nothing here parses or formats them.
	 */
	private String messageTime;
	private String descriptionTime;
	private String alertLink;
	private String stateDescription;
	private String stateImage;
	private String reportedBy;
	private String solution;

	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setDiagosticName(String diagosticName) {
		this.diagosticName = diagosticName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMessageTime(String messageTime) {
		this.messageTime = messageTime;
	}

	public void setDescriptionTime(String descriptionTime) {
		this.descriptionTime = descriptionTime;
	}

	public void setAlertLink(String alertLink) {
		this.alertLink = alertLink;
	}

	public void setStateDescription(String stateDescription) {
		this.stateDescription = stateDescription;
	}

	public void setStateImage(String stateImage) {
		this.stateImage = stateImage;
	}

	public void setReportedBy(String reportedBy) {
		this.reportedBy = reportedBy;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}
}
