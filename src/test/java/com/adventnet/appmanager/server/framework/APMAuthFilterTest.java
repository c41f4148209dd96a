/*
 * Checks the API key gate on /api/v3 requests: no key or an unknown key gives 401 and the admin
 * key gives 200, while an OPERATOR user is refused on /rbm/steps with 403 but served on
 * /customfields.
 */
package com.adventnet.appmanager.server.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class APMAuthFilterTest {

	@Test
	void callerWithoutKnownKeyIsRefusedAndRoleOutsideAllowedIsForbidden() throws Exception {
		assertEquals(401, ApiTestSupport.call("GET", "/customfields", null, null, null).statusCode());
		assertEquals(401, ApiTestSupport.call("GET", "/customfields?apikey=nope", null, null, null).statusCode());
		assertEquals(200, ApiTestSupport.call("GET", "/customfields?apikey=" + ApiTestSupport.adminKey(), null, null, null).statusCode());
		String operator = ApiTestSupport.user(9101, "authoperator", "OPERATOR");
		assertEquals(403, ApiTestSupport.call("GET", "/rbm/steps?domain=a.com", operator, null, null).statusCode());
		assertEquals(200, ApiTestSupport.call("GET", "/customfields", operator, null, null).statusCode());
	}
}
