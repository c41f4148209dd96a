/*
 * One agent upload row filled by APMAgentsDAO; NON_NULL omits null text fields, while the
 * primitive numbers are always written.
 */
package com.me.apm.common.api.v3.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class APMAgentData {
    /**
     * Formatted times that are null when the raw time was 0 or less, and so left out of the JSON.
     */
    private String createdTime;
    private String dcTime;
    /**
     * Raw millis kept next to dcTime; APMAgentsDAO reads it back to build dcTime.
     */
    private long collectionTime;
    private String status;
    private int reqProcessTime;
    /**
     * APMAgentsDAO never sets this, so its rows carry 0.
     */
    private long dcProcessTime;
    private float dataSize;
    /**
     * Processed, Pending or null, as the DAO's SQL produces it.
     */
    private String processType;
    /**
     * Raw JSON text, written as one escaped string rather than nested JSON; null in log rows, so
     * omitted there.
     */
    private String data;

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getDcTime() {
        return dcTime;
    }

    public void setDcTime(String dcTime) {
        this.dcTime = dcTime;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getReqProcessTime() {
        return reqProcessTime;
    }

    public void setReqProcessTime(int reqProcessTime) {
        this.reqProcessTime = reqProcessTime;
    }

    public long getDcProcessTime() {
        return dcProcessTime;
    }

    public void setDcProcessTime(long dcProcessTime) {
        this.dcProcessTime = dcProcessTime;
    }

    public float getDataSize() {
        return dataSize;
    }

    public void setDataSize(float dataSize) {
        this.dataSize = dataSize;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
