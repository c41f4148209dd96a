/*
 * Plain bean carrying usage counts against limits, one used-count and limit pair per resource
 * kind, plus a warning flag and a text naming the resources over their limit. Nothing here
 * compares counts with limits, so the flag and text hold only what a caller sets.
 */
package com.calvodex.apminsight.apm.client.api.v3.model;

/**
 * Usage of an application's transactions, database operations, exceptions, components and
 * application parameters against their limits, and which ones reached the limit.
 */
public class APMInsightUtilizationDTO {
	/**
	 * Each UsedCount field pairs with the Limit field of the same prefix; all are ints that stay 0
	 * until set.
	 */
	private int webTxnUsedCount;
	private int webTxnLimit;
	private int bgtTxnUsedCount;
	private int bgtTxnLimit;
	private int dboUsedCount;
	private int dboLimit;
	private int excUsedCount;
	private int excLimit;
	private int compUsedCount;
	private int compLimit;
	private int appParamsUsedCount;
	private int appParamsLimit;
	private boolean showLimitExceededWarning;
	/**
	 * Null until set.
	 */
	private String limitExceededResources;

	public int getWebTxnUsedCount() {
		return webTxnUsedCount;
	}

	public void setWebTxnUsedCount(int webTxnUsedCount) {
		this.webTxnUsedCount = webTxnUsedCount;
	}

	public int getWebTxnLimit() {
		return webTxnLimit;
	}

	public void setWebTxnLimit(int webTxnLimit) {
		this.webTxnLimit = webTxnLimit;
	}

	public int getBgtTxnUsedCount() {
		return bgtTxnUsedCount;
	}

	public void setBgtTxnUsedCount(int bgtTxnUsedCount) {
		this.bgtTxnUsedCount = bgtTxnUsedCount;
	}

	public int getBgtTxnLimit() {
		return bgtTxnLimit;
	}

	public void setBgtTxnLimit(int bgtTxnLimit) {
		this.bgtTxnLimit = bgtTxnLimit;
	}

	public int getDboUsedCount() {
		return dboUsedCount;
	}

	public void setDboUsedCount(int dboUsedCount) {
		this.dboUsedCount = dboUsedCount;
	}

	public int getDboLimit() {
		return dboLimit;
	}

	public void setDboLimit(int dboLimit) {
		this.dboLimit = dboLimit;
	}

	public int getExcUsedCount() {
		return excUsedCount;
	}

	public void setExcUsedCount(int excUsedCount) {
		this.excUsedCount = excUsedCount;
	}

	public int getExcLimit() {
		return excLimit;
	}

	public void setExcLimit(int excLimit) {
		this.excLimit = excLimit;
	}

	public int getCompUsedCount() {
		return compUsedCount;
	}

	public void setCompUsedCount(int compUsedCount) {
		this.compUsedCount = compUsedCount;
	}

	public int getCompLimit() {
		return compLimit;
	}

	public void setCompLimit(int compLimit) {
		this.compLimit = compLimit;
	}

	public int getAppParamsUsedCount() {
		return appParamsUsedCount;
	}

	public void setAppParamsUsedCount(int appParamsUsedCount) {
		this.appParamsUsedCount = appParamsUsedCount;
	}

	public int getAppParamsLimit() {
		return appParamsLimit;
	}

	public void setAppParamsLimit(int appParamsLimit) {
		this.appParamsLimit = appParamsLimit;
	}

	/**
	 * A get-prefixed boolean getter still gives the bean property name showLimitExceededWarning.
	 */
	public boolean getShowLimitExceededWarning() {
		return showLimitExceededWarning;
	}

	public void setShowLimitExceededWarning(boolean showLimitExceededWarning) {
		this.showLimitExceededWarning = showLimitExceededWarning;
	}

	public String getLimitExceededResources() {
		return limitExceededResources;
	}

	public void setLimitExceededResources(String limitExceededResources) {
		this.limitExceededResources = limitExceededResources;
	}
}
