package com.adventnet.appmanager.util;

import javax.servlet.http.HttpServletRequest;

public class Constants {

	public static boolean isPrivilegedUser(HttpServletRequest request) {
		return request.isUserInRole("DELEGATEDADMIN") || request.isUserInRole("OPERATOR");
	}
}
