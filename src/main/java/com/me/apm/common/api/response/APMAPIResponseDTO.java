/*
 * Envelope of an API reply; under NON_NULL any of data, message or meta left null is dropped from
 * the JSON, so a reply with only data set has a single key.
 */
package com.me.apm.common.api.response;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class APMAPIResponseDTO {
	private Object data;
	private String message;
	private Object meta;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getMeta() {
		return meta;
	}

	public void setMeta(Object meta) {
		this.meta = meta;
	}
}
