/*
 * Stand-in for the IAM security filter's ActionRule (not served by any registry): the action path and
 * the operation (dispatch method) of the request.
 */
package com.adventnet.iam.security;

public class ActionRule {
	private final String path;
	private final String operationValue;

	public ActionRule(String path, String operationValue) {
		this.path = path;
		this.operationValue = operationValue;
	}

	public String getPath() {
		return path;
	}

	public String getOperationValue() {
		return operationValue;
	}
}
