/*
 * Mutable holder of the values for installing agents: a device key, download URLs, install
 * commands, ports and host name, plus a list of agent ids. Each has a plain getter and setter that
 * stores what it gets unchanged.
 */
package com.me.apm.common.api.v3.model;

import java.util.List;

/**
 * There are no JSON annotations, so if Jackson serializes this, properties come from the getters
 * and null fields are written as null.
 */
public class APMAgentsDTO {
    private String deviceKey;
    private String linuxAgentUrl;
    private String windowsAgentUrl;
    private String linuxHttpsInstallCmd;
    private String linuxInstallerWgetCmd;
    /**
     * Ports are kept as text; nothing here parses them or checks their range.
     */
    private String agentHTTPSPort;
    private String agentHTTPPort;
    private String apmHostName;
    /**
     * Stored by reference: the getter returns the very list passed to the setter, so changes on
     * either side are shared; null until set.
     */
    private List<String> agentIds;

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getLinuxAgentUrl() {
        return linuxAgentUrl;
    }

    public void setLinuxAgentUrl(String linuxAgentUrl) {
        this.linuxAgentUrl = linuxAgentUrl;
    }

    public String getWindowsAgentUrl() {
        return windowsAgentUrl;
    }

    public void setWindowsAgentUrl(String windowsAgentUrl) {
        this.windowsAgentUrl = windowsAgentUrl;
    }

    public String getLinuxHttpsInstallCmd() {
        return linuxHttpsInstallCmd;
    }

    public void setLinuxHttpsInstallCmd(String linuxHttpsInstallCmd) {
        this.linuxHttpsInstallCmd = linuxHttpsInstallCmd;
    }

    public String getLinuxInstallerWgetCmd() {
        return linuxInstallerWgetCmd;
    }

    public void setLinuxInstallerWgetCmd(String linuxInstallerWgetCmd) {
        this.linuxInstallerWgetCmd = linuxInstallerWgetCmd;
    }

    public String getAgentHTTPSPort() {
        return agentHTTPSPort;
    }

    public void setAgentHTTPSPort(String agentHTTPSPort) {
        this.agentHTTPSPort = agentHTTPSPort;
    }

    public String getAgentHTTPPort() {
        return agentHTTPPort;
    }

    public void setAgentHTTPPort(String agentHTTPPort) {
        this.agentHTTPPort = agentHTTPPort;
    }

    public String getApmHostName() {
        return apmHostName;
    }

    public void setApmHostName(String apmHostName) {
        this.apmHostName = apmHostName;
    }

    public List<String> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(List<String> agentIds) {
        this.agentIds = agentIds;
    }
}
