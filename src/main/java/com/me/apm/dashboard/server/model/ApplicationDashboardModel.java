/*
 * Application dashboard as DashboardService stores it: one AM_APPDASHBOARDS row (id, name,
 * description, application and RUM ids, owner user id, user selection type) plus three id lists
 * kept in the widget, user and user group association tables.
 */
package com.me.apm.dashboard.server.model;

import java.util.List;

public class ApplicationDashboardModel {
    /**
     * Filled from the RETURNING ID of the insert on create; every association row is keyed by it.
     */
    private int id;
    private String name;
    private String description;
    /**
     * A null list is saved as no associations, clearing any existing ones on update.
     */
    private List<Long> selectedWidgets;
    private long appID;
    private long rumID;
    private List<Long> selectedUserGroups;
    /**
     * Stored as given in USERSELECTIONTYPE; no values are checked here.
     */
    private int userSelectionType;
    private List<Long> selectedUsers;
    /**
     * Written only when the dashboard is created; updates leave the stored owner unchanged.
     */
    private long userID;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Long> getSelectedWidgets() {
        return selectedWidgets;
    }

    public void setSelectedWidgets(List<Long> selectedWidgets) {
        this.selectedWidgets = selectedWidgets;
    }

    public long getAppID() {
        return appID;
    }

    public void setAppID(long appID) {
        this.appID = appID;
    }

    public long getRumID() {
        return rumID;
    }

    public void setRumID(long rumID) {
        this.rumID = rumID;
    }

    public List<Long> getSelectedUserGroups() {
        return selectedUserGroups;
    }

    public void setSelectedUserGroups(List<Long> selectedUserGroups) {
        this.selectedUserGroups = selectedUserGroups;
    }

    public int getUserSelectionType() {
        return userSelectionType;
    }

    public void setUserSelectionType(int userSelectionType) {
        this.userSelectionType = userSelectionType;
    }

    public List<Long> getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(List<Long> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }
}
