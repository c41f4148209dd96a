/*
 * Holds recording step details per key and the user of each RBM key in concurrent maps shared
 * across threads, and edits recorded scripts. updateStepDetails parses the script with parseSteps,
 * replaces one step with the fields the config sets, and writes every parsed step back in the same
 * line format.
 */
package com.adventnet.appmanager.util;

import com.me.apm.rbm.api.v3.model.RBMStepConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recordings in memory. A recorded script holds one step per line, written as
 * action("target", "value") with the value left out when it has none.
 */
public class RealBrowserUtil {
	private static final Map<String, Properties> STEP_DETAILS = new ConcurrentHashMap<>();
	private static final Map<String, String> RBM_KEY_USERS = new ConcurrentHashMap<>();
	/**
	 * A trimmed line must be a word followed by parentheses that run to the end of the line; group
	 * 2 is everything inside them.
	 */
	private static final Pattern STEP = Pattern.compile("(\\w+)\\((.*)\\)");
	/**
	 * A double-quoted argument in which a backslash escapes the next character, so an escaped
	 * quote does not end it.
	 */
	private static final Pattern ARGUMENT = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	public static void clearRBMStepDetailsCache(long userId, String baseUrl) {
		String domain = URI.create(baseUrl).getHost();
		// The key is the user id, "RBMRecording" and the URL's host; a URL with no host, such as a
		// relative one, uses the whole URL instead.
		STEP_DETAILS.remove(userId + "RBMRecording" + (domain == null ? baseUrl : domain));
	}

	public static void setRBMStepDetails(String key, Properties props) {
		STEP_DETAILS.put(key, props);
	}

	public static Properties getRBMStepDetails(String key) {
		return STEP_DETAILS.get(key);
	}

	public static void setUserIdForRBMKey(String rbmKey, String userId) {
		RBM_KEY_USERS.put(rbmKey, userId);
	}

	public static List<String[]> parseSteps(String script) {
		List<String[]> steps = new ArrayList<>();
		// A null script gives no steps, and lines that do not match STEP are skipped.
		for (String line : script == null ? new String[0] : script.split("\n")) {
			Matcher step = STEP.matcher(line.trim());
			if (step.matches()) {
				List<String> parts = new ArrayList<>(List.of(step.group(1)));
				Matcher argument = ARGUMENT.matcher(step.group(2));
				while (argument.find()) {
					// Only escaped quotes are unescaped; other backslash sequences stay as
					// written. Example: click("#go", "yes") gives {click, #go, yes}.
					parts.add(argument.group(1).replace("\\\"", "\""));
				}
				steps.add(parts.toArray(new String[0]));
			}
		}
		return steps;
	}

	public static Properties updateStepDetails(long stepId, RBMStepConfig config, String script) {
		List<String[]> steps = parseSteps(script);
		// stepId counts from 1 among the parsed steps; 0 or a number past the last step throws
		// IndexOutOfBoundsException.
		String[] step = steps.get((int) stepId - 1);
		// Each config field left null keeps the step's parsed value; a missing target becomes
		// empty and a missing value stays null.
		String action = config.getAction() != null ? config.getAction() : step[0];
		String target = config.getTarget() != null ? config.getTarget() : step.length > 1 ? step[1] : "";
		String value = config.getValue() != null ? config.getValue() : step.length > 2 ? step[2] : null;
		steps.set((int) stepId - 1, value == null ? new String[] {action, target} : new String[] {action, target, value});
		StringBuilder newScript = new StringBuilder();
		// Only parsed steps are written back, so lines parseSteps skipped are dropped. Example:
		// open("a") and click("#go") with stepId 2 and only target "#stop" set give open("a") and
		// click("#stop"), each ending in a newline.
		for (String[] s : steps) {
			List<String> args = new ArrayList<>();
			for (String arg : Arrays.copyOfRange(s, 1, s.length)) {
				// Quotes inside an argument are escaped again so parseSteps reads the same text
				// back.
				args.add("\"" + arg.replace("\"", "\\\"") + "\"");
			}
			newScript.append(s[0]).append('(').append(String.join(", ", args)).append(")\n");
		}
		Properties result = new Properties();
		// The rewritten script is returned under jythonScript and is not stored in the
		// step-details map.
		result.setProperty("jythonScript", newScript.toString());
		return result;
	}
}
