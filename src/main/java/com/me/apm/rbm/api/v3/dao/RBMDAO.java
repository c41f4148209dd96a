/*
 * Lists a recorded browser session's steps: the recording stored under userId + "RBMRecording" +
 * domain has its jythonScript parsed, and each step becomes stepId from 1, action, target and
 * value, null where the step lacks them. No recording gives an empty steps list.
 */
package com.me.apm.rbm.api.v3.dao;

import com.adventnet.appmanager.util.RealBrowserUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RBMDAO {

	public Map getRBMSteps(long userId, String domain) {
		Map<String, Object> result = new LinkedHashMap<>();
		Properties recording = RealBrowserUtil.getRBMStepDetails(userId + "RBMRecording" + domain);
		List<Map<String, Object>> steps = new ArrayList<>();
		if (recording != null) {
			int stepId = 1;
			for (String[] step : RealBrowserUtil.parseSteps(recording.getProperty("jythonScript"))) {
				Map<String, Object> details = new LinkedHashMap<>();
				details.put("stepId", stepId++);
				details.put("action", step[0]);
				details.put("target", step.length > 1 ? step[1] : null);
				details.put("value", step.length > 2 ? step[2] : null);
				steps.add(details);
			}
		}
		result.put("steps", steps);
		return result;
	}
}
