/*
 * Keeps per-user browser-recording state in RealBrowserUtil's cache, using string keys built from
 * the numeric user id. setRBMBaseUrlAndResolution clears the user's old step details and stores
 * the base URL and screen resolution. It then issues an rbmKey that maps back to the user.
 * updateRBMStep loads the cached recording for a domain, asks RealBrowserUtil to rewrite one step,
 * and stores the result again. Both methods catch every Exception and report it as an "error"
 * message key in the returned map instead of throwing.
 */
package com.me.apm.rbm.api.v3.service;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.RBMConstants;
import com.adventnet.appmanager.util.RealBrowserUtil;
import com.me.apm.rbm.api.v3.dao.RBMDAO;
import com.me.apm.rbm.api.v3.model.RBMStepConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RBMService {


	/**
	 * Only step listing goes to the DAO. The other methods work on the RealBrowserUtil cache
	 * alone.
	 */
	RBMDAO rbmDAO = new RBMDAO();

	public Map getRBMSteps(long userId, String domain) {
		return rbmDAO.getRBMSteps(userId, domain);
	}

	public Map setRBMBaseUrlAndResolution(long userId, String baseUrl, String deviceType) {
		Map<String, String> responseMap = new HashMap<>();
		try {
			// The user id is prefixed without a separator, so user 5 gets the key
			// "5RBMBaseUrlAndResolution".
			String cacheKey = userId+"RBMBaseUrlAndResolution";
			// Old step details for this user and base URL are dropped before the new settings are
			// stored.
			RealBrowserUtil.clearRBMStepDetailsCache(userId, baseUrl);
			Properties rbmUrlResolution = new Properties();
			rbmUrlResolution.put("baseUrl", baseUrl);
			rbmUrlResolution.put("resolution", RBMConstants.getRbmResolution(deviceType));
			RealBrowserUtil.setRBMStepDetails(cacheKey, rbmUrlResolution);
			// The key is created only after both cache writes succeed. It is stored against the
			// user id as a string, and it is the only value the caller gets back.
			String rbmKey = AMSecurityUtil.generateRBMKey();
			RealBrowserUtil.setUserIdForRBMKey(rbmKey, String.valueOf(userId));
			responseMap.put("rbmKey", rbmKey);
		} catch(Exception e) {
			AMLog.debug("Error in setting RBM BaseUrl and Resolution : "+e.getMessage());
			// The value is a message key, not readable text. A client must resolve it before
			// showing it.
			responseMap.put("error", "am.webclient.rbm.start.recording.error");
		}
		return responseMap;
	}

	public Map updateRBMStep(long userid, long stepId, RBMStepConfig stepConfig) {
		Map<String, String> responseMap = new HashMap<>();
		try {
			// The domain is appended with no separator, so user 5 with domain "shop" reads
			// "5RBMRecordingshop". That must match the key under which the recording was first
			// cached.
			String scriptId = userid+"RBMRecording" + stepConfig.getDomain();
			Properties props = RealBrowserUtil.getRBMStepDetails(scriptId);
			String script = props.getProperty("jythonScript");
			Properties returnVal = RealBrowserUtil.updateStepDetails(stepId, stepConfig, script);
			// Only a non-empty rewritten script replaces the cached one. Otherwise the old script
			// stays, and the same properties are still written back on the next line.
			if(returnVal.getProperty("jythonScript") != null && !"".equals(returnVal.getProperty("jythonScript", ""))) {
				props.put("jythonScript", returnVal.getProperty("jythonScript"));
			}
			RealBrowserUtil.setRBMStepDetails(scriptId, props);
			AMLog.logRBMDebug("Updated Step Details : "+returnVal.getProperty("jythonScript", "Empty"));
		} catch(Exception e) {
			e.printStackTrace();
			AMLog.logRBMDebug("Error in updating RBM Step : "+e.getMessage());
			responseMap.put("error", "am.webclient.rbm.update.step.error");
		}

		// The map is empty on success and holds just "error" on failure.
		return responseMap;
	}
}
