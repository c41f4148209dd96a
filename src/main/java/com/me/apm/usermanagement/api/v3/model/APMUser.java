/*
 * Fixed user identity: getName serves Principal, and getRole gives the string APMReportsService
 * matches against its admin roles.
 */
package com.me.apm.usermanagement.api.v3.model;

import java.security.Principal;

public class APMUser implements Principal {
	private final long userID;
	private final String name;
	private final String role;

	public APMUser(long userID, String name, String role) {
		this.userID = userID;
		this.name = name;
		this.role = role;
	}

	public long getUserID() {
		return userID;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}
}
