/*
 * Carries one alarm row into a JSON reply: code fills it through setters, and Jackson writes the
 * fields directly because visibility is ANY. NON_NULL leaves out every reference field that is
 * still null, while the primitive fields always appear, as 0 or false when never set.
 */
package com.me.apm.alarm.api.v3.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

/** One alarm of the list; serialized from its fields. Trap rows leave several fields unset. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ListAlarmsResponseDTO {
	/**
	 * resourceId, severity, alertModifiedTimeInMillis and annotationAdded are primitives, so they
	 * are never omitted, even on rows that skip their setters.
	 */
	private long resourceId;
	private String displayName;
	private String hostName;
	private String ipAddress;
	private String monitorType;
	private String monitorTypeDisplayName;
	/**
	 * A Long field behind a long setter: it stays null and is omitted until the setter runs, and
	 * once set it cannot be returned to null through the setter; technicianUserId and attributeId
	 * work the same way.
	 */
	private Long parentResourceId;
	private String parentMonitorName;
	private String parentMonitorType;
	/**
	 * severity and severityText are set independently; nothing here keeps the text in step with
	 * the code.
	 */
	private int severity;
	private String severityText;
	private String alertCreationTime;
	/**
	 * The raw millis and the alertModifiedTime text are separate fields; setting one does not
	 * update the other.
	 */
	private long alertModifiedTimeInMillis;
	private String alertModifiedTime;
	private String prettyTime;
	private String message;
	private String messageText;
	private String technician;
	private String technicianUserImage;
	private Long technicianUserId;
	private String entity;
	private Long attributeId;
	private String attributeName;
	private String attributeDisplayName;
	/**
	 * Written as false when no setter ran, never left out.
	 */
	private boolean annotationAdded;
	private String latestNote;
	private String managedServerName;
	/**
	 * Omitted only when null; an empty string, such as APMHelpDeskUtil returns when no help desk
	 * is configured, still gets the key written.
	 */
	private String ticketURL;
	private String ticketId;

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}

	public void setMonitorTypeDisplayName(String monitorTypeDisplayName) {
		this.monitorTypeDisplayName = monitorTypeDisplayName;
	}

	public void setParentResourceId(long parentResourceId) {
		this.parentResourceId = parentResourceId;
	}

	public void setParentMonitorName(String parentMonitorName) {
		this.parentMonitorName = parentMonitorName;
	}

	public void setParentMonitorType(String parentMonitorType) {
		this.parentMonitorType = parentMonitorType;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public void setSeverityText(String severityText) {
		this.severityText = severityText;
	}

	public void setAlertCreationTime(String alertCreationTime) {
		this.alertCreationTime = alertCreationTime;
	}

	public void setAlertModifiedTimeInMillis(long alertModifiedTimeInMillis) {
		this.alertModifiedTimeInMillis = alertModifiedTimeInMillis;
	}

	public void setAlertModifiedTime(String alertModifiedTime) {
		this.alertModifiedTime = alertModifiedTime;
	}

	public void setPrettyTime(String prettyTime) {
		this.prettyTime = prettyTime;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setTechnician(String technician) {
		this.technician = technician;
	}

	public void setTechnicianUserImage(String technicianUserImage) {
		this.technicianUserImage = technicianUserImage;
	}

	public void setTechnicianUserId(long technicianUserId) {
		this.technicianUserId = technicianUserId;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setAttributeId(long attributeId) {
		this.attributeId = attributeId;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public void setAttributeDisplayName(String attributeDisplayName) {
		this.attributeDisplayName = attributeDisplayName;
	}

	public void setAnnotationAdded(boolean annotationAdded) {
		this.annotationAdded = annotationAdded;
	}

	public void setLatestNote(String latestNote) {
		this.latestNote = latestNote;
	}

	public void setManagedServerName(String managedServerName) {
		this.managedServerName = managedServerName;
	}

	public void setTicketURL(String ticketURL) {
		this.ticketURL = ticketURL;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
}
