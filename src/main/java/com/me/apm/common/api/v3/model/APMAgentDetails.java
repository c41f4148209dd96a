/*
 * Mutable holder of one agent's details, covering its key, names, address, version, status,
 * upgrade versions and install path. Each value is reached by a plain getter and setter with no
 * checks or derived values, so whatever a caller sets is exactly what is read back.
 */
package com.me.apm.common.api.v3.model;

/**
 * Without equals or hashCode, two instances holding the same values are different objects to
 * collections and comparisons.
 */
public class APMAgentDetails {
    /**
     * A primitive long, so an instance never given a key reads 0 rather than null, and an unset
     * key cannot be told apart from key 0.
     */
    private long agentKey;
    private String resourceType;
    private String deviceName;
    private String displayName;
    private String ipAddress;
    private String version;
    /**
     * The raw timestamp and the lastUpdatedTime text are set separately; nothing here keeps them
     * in step, so updating one leaves the other stale.
     */
    private long lastUpdatedTimeRaw;
    private String lastUpdatedTime;
    /**
     * agentStatus is a number and monitorStatus is text; neither is derived from the other here.
     */
    private int agentStatus;
    private String monitorStatus;
    /**
     * Separate upgrade versions for Windows and Linux agents; upgradeAvailable is not computed
     * from them and stays false until set.
     */
    private String windowsUpgradeVersion;
    private String linuxUpgradeVersion;
    private String installationPath;
    private boolean upgradeAvailable;

    public long getAgentKey() {
        return agentKey;
    }

    public void setAgentKey(long agentKey) {
        this.agentKey = agentKey;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getLastUpdatedTimeRaw() {
        return lastUpdatedTimeRaw;
    }

    public void setLastUpdatedTimeRaw(long lastUpdatedTimeRaw) {
        this.lastUpdatedTimeRaw = lastUpdatedTimeRaw;
    }

    public String getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(String lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public int getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(int agentStatus) {
        this.agentStatus = agentStatus;
    }

    public String getMonitorStatus() {
        return monitorStatus;
    }

    public void setMonitorStatus(String monitorStatus) {
        this.monitorStatus = monitorStatus;
    }

    public String getWindowsUpgradeVersion() {
        return windowsUpgradeVersion;
    }

    public void setWindowsUpgradeVersion(String windowsUpgradeVersion) {
        this.windowsUpgradeVersion = windowsUpgradeVersion;
    }

    public String getLinuxUpgradeVersion() {
        return linuxUpgradeVersion;
    }

    public void setLinuxUpgradeVersion(String linuxUpgradeVersion) {
        this.linuxUpgradeVersion = linuxUpgradeVersion;
    }

    public String getInstallationPath() {
        return installationPath;
    }

    public void setInstallationPath(String installationPath) {
        this.installationPath = installationPath;
    }

    /**
     * A boolean getter named is..., so JavaBeans-based tools see the property as upgradeAvailable.
     */
    public boolean isUpgradeAvailable() {
        return upgradeAvailable;
    }

    public void setUpgradeAvailable(boolean upgradeAvailable) {
        this.upgradeAvailable = upgradeAvailable;
    }
}
