/*
 * Form fields describing one browser-recording step, domain, action, target and value, bound by
 * JAX-RS; there are no setters and no checks.
 */
package com.me.apm.rbm.api.v3.model;

import javax.ws.rs.FormParam;

public class RBMStepConfig {
	@FormParam("domain")
	private String domain;

	@FormParam("action")
	private String action;

	@FormParam("target")
	private String target;

	@FormParam("value")
	private String value;

	public String getDomain() {
		return domain;
	}

	public String getAction() {
		return action;
	}

	public String getTarget() {
		return target;
	}

	public String getValue() {
		return value;
	}
}
