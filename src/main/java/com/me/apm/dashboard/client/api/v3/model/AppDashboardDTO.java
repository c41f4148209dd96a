/*
 * Application dashboard as exchanged with the client: name, description, linked application and
 * RUM ids, and the widgets, users and user groups associated with it. It holds the same data as
 * ApplicationDashboardModel under other names, with a boolean allUsersAssociated where the model
 * keeps an int userSelectionType, and without the owner's user id. It is a plain bean with getters
 * and setters and no checks.
 */
package com.me.apm.dashboard.client.api.v3.model;

import java.util.List;

public class AppDashboardDTO {
    /**
     * An int, unlike the long ids of the widgets, users and application.
     */
    private int id;
    private String name;
    private String description;
    private List<Long> associatedWidgets;
    /**
     * Primitive, so an unset application or RUM id reads as 0.
     */
    private long appID;
    private long rumID;
    private List<Long> associatedUserGroups;
    private boolean allUsersAssociated;
    private List<Long> associatedUsers;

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

    public List<Long> getAssociatedWidgets() {
        return associatedWidgets;
    }

    public void setAssociatedWidgets(List<Long> associatedWidgets) {
        this.associatedWidgets = associatedWidgets;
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

    public List<Long> getAssociatedUserGroups() {
        return associatedUserGroups;
    }

    public void setAssociatedUserGroups(List<Long> associatedUserGroups) {
        this.associatedUserGroups = associatedUserGroups;
    }

    public boolean isAllUsersAssociated() {
        return allUsersAssociated;
    }

    public void setAllUsersAssociated(boolean allUsersAssociated) {
        this.allUsersAssociated = allUsersAssociated;
    }

    public List<Long> getAssociatedUsers() {
        return associatedUsers;
    }

    public void setAssociatedUsers(List<Long> associatedUsers) {
        this.associatedUsers = associatedUsers;
    }
}
