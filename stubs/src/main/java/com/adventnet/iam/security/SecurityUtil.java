/*
 * Stand-in for the IAM security library's SecurityUtil (not served by any registry):
 * only the checks this project calls.
 */
package com.adventnet.iam.security;

import java.util.Collection;

public class SecurityUtil {

	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty();
	}

	public static boolean isValidList(Collection<?> values) {
		return values != null && !values.isEmpty();
	}
}
