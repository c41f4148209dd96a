package com.calvodex.apminsight.apm.client.api.v3.model;

/**
 * Carries agent and license details for one APM Insight application or instance. The DAO fills
 * only agentType, agentVersion and resourceId; the other fields keep the defaults below unless
 * they are set.
 */
public class APMInsightDTO {
	
	/**
	 * Variable [RESOURCEID] to hold the resourceId.
	 */
	private long resourceid;

    private String mapLimit = "10";

    /**
     * The variable retentionPeriod holds the data retention period of the apminsight application.
     */
    private int retentionPeriod = 10;
    
    /**
     * Variable [isAgentUpgradeAllowed] to hold the agent upgrade currently allowed status.
     */
    private boolean isAgentUpgradeAllowed = false;
    

   /**
    * Variable [agentType] to hold the agent's type.
    */
    private String agentType;
    
    /**
     * Variable [agentVersion] to hold the agent's version.
     */
    private float agentVersion;
   
    private String agentUpgradeScheduledTime;
    /**
     * Variable [isOldAgent] to hold the agent state(old or latest)
     */
    private boolean isOldAgent = false;
    /**
     * Variable [isOldLicensedAgent] to hold the flag stating whether old agent supports the activated license or not.
     */
    private boolean isOldLicensedAgent = false;
    
    /**
     * Variable [isManaged] to hold the agent state(managed or not)
     */
    private boolean isManaged = false;

    private String systemTime;
    /**
     * Starts as an empty instance, so getUtilizationInfo is non-null unless the setter is given
     * null.
     */
    private APMInsightUtilizationDTO utilizationInfo = new APMInsightUtilizationDTO();
    
	/**
	 * Defaults to 0.0 until it is set.
	 */
	private float compatibleAgentVersion;
	
	/**
	 * [currentServiceVersion] to hold the apm service version
	 */
	private String currentServiceVersion;

	/**
	 * [serviceUpdateAlert] to hold the service update alert flag
	 */
	private boolean serviceUpdateAlert;

    public String getSystemTime() {
        return systemTime;
    }
    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }
    /**
	 * @return the retentionPeriod
	 */
	public int getRetentionPeriod() {
		return retentionPeriod;
	}
	/**
	 * @param retentionPeriod the retentionPeriod to set
	 */
	public void setRetentionPeriod(int retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}
	/**
	 * @return the isAgentUpgradeAllowed
	 */
	public boolean isAgentUpgradeAllowed() {
		return isAgentUpgradeAllowed;
	}
	/**
	 * @param isAgentUpgradeAllowed the isAgentUpgradeAllowed to set
	 */
	public void setAgentUpgradeAllowed(boolean isAgentUpgradeAllowed) {
		this.isAgentUpgradeAllowed = isAgentUpgradeAllowed;
	}
	/**
	 * @return the agentType
	 */
	public String getAgentType() {
		return agentType;
	}
	/**
	 * @param agentType the agentType to set
	 */
	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}
	/**
	 * @return the agentVersion
	 */
	public float getAgentVersion() {
		return agentVersion;
	}
	/**
	 * @param agentVersion the agentVersion to set
	 */
	public void setAgentVersion(float agentVersion) {
		this.agentVersion = agentVersion;
	}
	/**
	 * @return the isOldAgent
	 */
	public boolean isOldAgent() {
		return isOldAgent;
	}
	/**
	 * @param isOldAgent the isOldAgent to set
	 */
	public void setOldAgent(boolean isOldAgent) {
		this.isOldAgent = isOldAgent;
	}
	
	/**
	 * @return the isOldLicensedAgent
	 */
	public boolean isOldLicensedAgent() {
		return isOldLicensedAgent;
	}
	/**
	 * @param isOldLicensedAgent the isOldLicensedAgent to set
	 */
	public void setOldLicensedAgent(boolean isOldLicensedAgent) {
		this.isOldLicensedAgent = isOldLicensedAgent;
	}
	/**
	 * @return the isManaged
	 */
	public boolean isManaged() {
		return isManaged;
	}
	/**
	 * @param isManaged the isManaged to set
	 */
	public void setManaged(boolean isManaged) {
		this.isManaged = isManaged;
	}


	/**
	 * @return the utilizationInfo
	 */
	public APMInsightUtilizationDTO getUtilizationInfo() {
		return utilizationInfo;
	}
	/**
	 * @param utilizationInfo the utilizationInfo to set
	 */
	public void setUtilizationInfo(APMInsightUtilizationDTO utilizationInfo) {
		this.utilizationInfo = utilizationInfo;
	}
	/**
	 * @return the compatibleAgentVersion
	 */
	public float getCompatibleAgentVersion() {
		return compatibleAgentVersion;
	}

	/**
	 * @param compatibleAgentVersion the compatibleAgentVersion to set
	 */
	public void setCompatibleAgentVersion(float compatibleAgentVersion) {
		this.compatibleAgentVersion = compatibleAgentVersion;
	}

	public String getAgentUpgradeScheduledTime() {
		return agentUpgradeScheduledTime;
	}

	public void setAgentUpgradeScheduledTime(String ugpradeScheduleTime) {
		this.agentUpgradeScheduledTime = ugpradeScheduleTime;
	}

	public String getCurrentServiceVersion() {
		return currentServiceVersion;
	}

	public void setCurrentServiceVersion(String serviceVersion) {
		this.currentServiceVersion = serviceVersion;
	}

	/**
	 * @return the serviceUpdateAlert
	 */
	public boolean getServiceUpdateAlert() {
		return serviceUpdateAlert;
	}

	/**
	 * @param serviceUpdateAlert the serviceUpdateAlert to set
	 */
	public void setServiceUpdateAlert(boolean serviceUpdateAlert) {
		this.serviceUpdateAlert = serviceUpdateAlert;
	}

	/**
	 * The field is spelled resourceid, but the bean property exposed by these accessors is
	 * resourceId.
	 */
	public long getResourceId() {
		return resourceid;
	}

	public void setResourceId(long resourceid) {
		this.resourceid = resourceid;
	}

	/**
	 * resourceid and mapLimit are left out of this text.
	 */
	@Override
	public String toString() {
		return "APMInsightDTO [retentionPeriod=" + retentionPeriod
				+ ", isAgentUpgradeAllowed=" + isAgentUpgradeAllowed + ", agentType=" + agentType + ", agentVersion=" + agentVersion
				+ ", agentUpgradeScheduledTime=" + agentUpgradeScheduledTime + ", isOldAgent=" + isOldAgent
				+ ", isOldLicensedAgent=" + isOldLicensedAgent + ", isManaged=" + isManaged + ", systemTime=" + systemTime + ", utilizationInfo=" + utilizationInfo
				+ ", compatibleAgentVersion=" + compatibleAgentVersion + ", currentServiceVersion=" + currentServiceVersion
				+ ",serviceUpdateAlert=" + serviceUpdateAlert
				+ "]";
	}

}
