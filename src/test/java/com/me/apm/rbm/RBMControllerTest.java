/*
 * Drives the real browser recorder endpoints over HTTP and checks the step details that
 * RealBrowserUtil keeps under string keys. Each test seeds a recording with
 * RealBrowserUtil.setRBMStepDetails, calls the API with the admin key, then reads back either the
 * stored details or the API's answer.
 */
package com.me.apm.rbm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.server.framework.ApiTestSupport;
import com.adventnet.appmanager.util.RealBrowserUtil;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RBMControllerTest {

	/**
	 * Sets the form content type only when a form body is given, and returns the "data" object of
	 * the JSON answer without checking the status code.
	 */
	private static JSONObject data(String method, String path, String form) throws Exception {
		return new JSONObject(ApiTestSupport.call(method, path, ApiTestSupport.adminKey(), form == null ? null : "application/x-www-form-urlencoded", form).body()).getJSONObject("data");
	}

	@Test
	void launchRecorderStoresBaseUrlAndResolutionAndClearsTheOldRecording() throws Exception {
		Properties old = new Properties();
		old.setProperty("jythonScript", "open(\"http://shop.test/\")\n");
		RealBrowserUtil.setRBMStepDetails("1RBMRecordingshop.test", old);
		// Launching for a URL on shop.test returns a 32-character rbmKey, drops the recording
		// seeded above, and stores the resolution, which is 375x667 for deviceType=mobile.
		String key = data("POST", "/rbm/launch-recorder?baseUrl=http://shop.test/cart&deviceType=mobile", null).getString("rbmKey");
		assertEquals(32, key.length());
		assertEquals("375x667", RealBrowserUtil.getRBMStepDetails("1RBMBaseUrlAndResolution").getProperty("resolution"));
		assertNull(RealBrowserUtil.getRBMStepDetails("1RBMRecordingshop.test"));
		// With deviceType=watch the stored resolution becomes 1366x768, so the stored value
		// follows the device type of the latest launch.
		assertTrue(data("POST", "/rbm/launch-recorder?baseUrl=http://shop.test/&deviceType=watch", null).has("rbmKey"));
		assertEquals("1366x768", RealBrowserUtil.getRBMStepDetails("1RBMBaseUrlAndResolution").getProperty("resolution"));
	}

	@Test
	void recordedStepsAreListedAndOneIsEdited() throws Exception {
		Properties recording = new Properties();
		recording.setProperty("jythonScript", "open(\"http://b.test/\")\ntype(\"#q\", \"shoes\")\nclick(\"#go\")\n");
		RealBrowserUtil.setRBMStepDetails("1RBMRecordingb.test", recording);
		JSONArray steps = data("GET", "/rbm/steps?domain=b.test", null).getJSONArray("steps");
		assertEquals(3, steps.length());
		assertEquals("shoes", steps.getJSONObject(1).getString("value"));

		// Step numbers in the path count from 1, so step/2 edits the second step (index 1 in the
		// array), which is the type step; success answers an empty data object.
		assertEquals(0, data("PUT", "/rbm/step/2", "domain=b.test&value=boots").length());
		steps = data("GET", "/rbm/steps?domain=b.test", null).getJSONArray("steps");
		assertEquals("boots", steps.getJSONObject(1).getString("value"));
		// Only the value changes; the target and the other steps stay as recorded.
		assertEquals("#q", steps.getJSONObject(1).getString("target"));
		assertEquals("click", steps.getJSONObject(2).getString("action"));
	}

	@Test
	void editWithoutRecordingOrUnknownStepAnswersTheError() throws Exception {
		// A domain with no recording and step 9 of a three-step recording both answer the same
		// error key inside the data object.
		assertEquals("am.webclient.rbm.update.step.error", data("PUT", "/rbm/step/1", "domain=none.test&value=x").getString("error"));
		assertEquals("am.webclient.rbm.update.step.error", data("PUT", "/rbm/step/9", "domain=b.test&value=x").getString("error"));
		// Listing steps for a domain with no recording gives an empty array, not an error.
		assertEquals(0, data("GET", "/rbm/steps?domain=none.test", null).getJSONArray("steps").length());
	}
}
