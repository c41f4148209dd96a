/*
 * Mutable holder for one attribute's summary row: min and max as Long, average as Double and
 * nfpercentile as String, each set and read through its own accessor pair.
 */
package com.adventnet.appmanager.serverutilizationreport;

public class ServerUtilizationMinMaxAvgDTO {
	private String attribute;
	/**
	 * Boxed types, so each value stays null until its setter is called.
	 */
	private Long minvalue;
	private Long maxvalue;
	private Double avgvalue;
	private String nfpercentile;

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public Long getMinvalue() {
		return minvalue;
	}

	public void setMinvalue(Long minvalue) {
		this.minvalue = minvalue;
	}

	public Long getMaxvalue() {
		return maxvalue;
	}

	public void setMaxvalue(Long maxvalue) {
		this.maxvalue = maxvalue;
	}

	public Double getAvgvalue() {
		return avgvalue;
	}

	public void setAvgvalue(Double avgvalue) {
		this.avgvalue = avgvalue;
	}

	public String getNfpercentile() {
		return nfpercentile;
	}

	public void setNfpercentile(String nfpercentile) {
		this.nfpercentile = nfpercentile;
	}
}
