package com.adventnet.appmanager.serveragent;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.serveragent.model.AgentInfo;
import com.adventnet.appmanager.serveragent.util.DataCollectionProcessor;
import com.adventnet.appmanager.serveragent.util.ServerAgentUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.site24x7.plus.client.api.handler.FileCollectorHandler;
import com.site24x7.plus.client.util.DcInput;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.sf.json.JSONArray;

public class FileCollectorImpl extends FileCollectorHandler {
    /**
     * Shared by parse and getConsolidatedWMSRequests, and set from the request's monitor id before
     * use.
     */
    private long resourceId;

    /**
     * Processes the polled data received from the agent.
     * Iterates through each DcInput object and processes the data.
     */
    @Override
    public void parse() {
        long startTime = System.currentTimeMillis();
        // Holds the time of the last entry read from the batch and is reported in the request
        // entry; it stays 0 if no entry was read.
        long collectionTime = 0;
        String status = "SUCCESS";
        float totalDataSize = 0;

        try {
            List<DcInput> data = fcInput.getDcData();
            // getMonitorId returns a wrapper type, so a null id fails on unboxing here; the outer
            // catch then records the exception message as the status.
            resourceId = agentReqObject.getMonitorId();

            // When agent monitoring is off, nothing is stored and the status records why the
            // request was skipped.
            if (ServerAgentUtil.isAgent(String.valueOf(resourceId))) {
                AMLog.serverAgent("Processing data for resourceId: " + resourceId);

                // Process each DcInput object
                for (DcInput dcData : data) {
                    try {
                        collectionTime = dcData.getDcTime();
                        // Get the last data collection time for the monitor
                        Long lastDataCollectionTime = DBUtil.getMonitorLastDataCollectionTime((int) resourceId);
                        
                        String dcJson = dcData.getDcJson();
                        // An entry at or before the last collection time is treated as old, and
                        // processData is told so through its last argument.
                        boolean isNewData = collectionTime>lastDataCollectionTime;
                        // Store raw data from the agent
                        String response = ServerAgentUtil.insertAgentRawData(dcJson, resourceId, collectionTime);

                        // Normalization runs only after the raw insert reports "SUCCESS";
                        // otherwise the entry is only logged and counted.
                        if (response.equals("SUCCESS")) {
                            // Process and normalize the data
                            DataCollectionProcessor.getInstance().processData(resourceId, collectionTime , !isNewData);
                        }
                        // Log the received data details
                        AMLog.serverAgentInfo("Received data from agent for resourceId: " + resourceId + ", file: " + dcData.getFileName() + ", time: " + Constants.DB_FORMATTER.format(collectionTime));
                        totalDataSize += calculateSize(dcJson); // Calculate and accumulate data size

                        // Update the last communication time for the agent
                        ServerAgentUtil.updateLastCommunicationTimeForAgent(resourceId, agentReqObject.getBno(), 1);
                    } catch (Exception e) {
                        // A failing entry does not stop the batch, and the overall status stays
                        // "SUCCESS".
                        AMLog.serverAgent("Error processing DcInput for resourceId: " + resourceId + ", error: " + e.getMessage());
                    }
                }
            } else {
                AMLog.serverAgent("Agent monitoring disabled for resourceId: " + resourceId);
                status = "Agentless monitoring enabled; skipping request.";
            }
            AMLog.serverAgent("Data processing completed for resourceId: " + resourceId + ", time taken: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            AMLog.serverAgent("General error during parsing for resourceId: " + resourceId + ", error: " + e.getMessage());
            status = e.getMessage();
        }

        // The request entry is always written, whether the batch succeeded, was skipped or failed.
        int timeTaken = (int) (System.currentTimeMillis() - startTime);
        ServerAgentUtil.addFileCollectorRequestEntry(resourceId, status, startTime, collectionTime, totalDataSize, timeTaken);
    }

    /**
     * Fetches pending actions for the given resource ID and converts them into a JSON array.
     *
     * @return A JSONArray containing pending actions for the resource.
     */
    @Override
    protected JSONArray getConsolidatedWMSRequests() {
        JSONArray data = null;
        try {
            // Without a monitor id, no pending actions are fetched and null is returned.
            if (agentReqObject.getMonitorId() != null) {
                resourceId = agentReqObject.getMonitorId();
                String pendingActions = ServerAgentUtil.processAgentPendingActions(resourceId, 0);
                if (pendingActions != null) {
                    // If the pending actions are not a valid JSON array, the catch logs the error
                    // and null is returned.
                    data = JSONArray.fromObject(pendingActions);
                    AMLog.serverAgent(" sending all actions to agent through file collector servlet :: " + data + " resourceId " + resourceId);
                }
            }
        } catch (Exception e) {
            AMLog.serverAgentErr("FileCollectorImpl :: Error in getConsolidatedWMSRequests : " + e.getMessage(), e);
        }
        return data;
    }

    /**
     * Calculates the size of the data in kilobytes (KB).
     *
     * @param dcJson The data in JSON format.
     * @return The size of the data in KB.
     */
    private float calculateSize(String dcJson) {
        byte[] jsonBytes = dcJson.getBytes(StandardCharsets.UTF_8);
        int sizeInBytes = jsonBytes.length;
        // The size is taken from UTF-8 bytes, not characters, so 2048 bytes gives 2.0 KB and
        // non-ASCII text counts for more.
        float sizeInKB = sizeInBytes / 1024.0f;
        return sizeInKB;
    }

    /**
     * Gets the secret key that is needed to communicate between the agent
     * and server.
     * 
     * @return secret key
     */
    @Override
    protected String getZipKey() {
        // Null when the request carries no agent info, and then no key is returned.
        AgentInfo agentInfo = (AgentInfo)agentReqObject.get("agentInfo");
        if(agentInfo != null){
            return agentInfo.getSecretKey();
        }
        return null;
    }
	

}
