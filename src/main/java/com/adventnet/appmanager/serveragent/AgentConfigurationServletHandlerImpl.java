/*
 * Supplies a server agent with the https addresses it should report to. The primary address is
 * built from the application host name and the server agent port, and any failover hosts are built
 * in the same form, with each result logged. Failover updates are always allowed, so the failover
 * list is passed on to the agent.
 */
package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.Constants;
import com.site24x7.plus.client.api.handler.AgentConfigurationServletHandler;
import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentConfigurationServletHandlerImpl extends AgentConfigurationServletHandler {
    @Override
    public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response) {
    }

    @Override
    public List<ServerMetrics> getSelectedMetrics() {
        return null;
    }

    /**
     * @return Fail Over Details for Server Agent
     */
    @Override
    public String[] getFailoverHosts() {
        // Returns null instead of an empty array when there are no failover hosts, so a null list
        // and an empty list look the same to the caller.
        List<String> failoverHosts = ServerAgentUtil.getFailoverHosts();
        if (failoverHosts != null && failoverHosts.size() > 0) {
            String[] failoverInfo = new String[failoverHosts.size()];
            for (int i = 0; i < failoverHosts.size(); i++) {
                failoverInfo[i] = "https://" + failoverHosts.get(i) + ":" + AMAutomaticPortChanger.getServerAgentPort();
            }
            AMLog.serverAgent("AgentConfigurationServletHandlerImpl :: Failover Hosts :" + failoverHosts.toString());
            return failoverInfo;
        }
        return null;
    }

    /**
     * @return Primary Host Details for Server Agent
     */
    @Override
    public String getPrimaryHost() {
        // Uses the same format as each failover entry, so the primary and failover addresses
        // differ only by host name.
        String primaryHost = "https://" + Constants.getAppHostName() + ":" + AMAutomaticPortChanger.getServerAgentPort();
        AMLog.serverAgentInfo("AgentConfigurationServletHandlerImpl :: Primary Host :" + primaryHost);
        return primaryHost;
    }

    @Override
    public boolean isFailoverDomainUpdateAllowed() {
        return true; // Send failover host details to agent
    }
}
