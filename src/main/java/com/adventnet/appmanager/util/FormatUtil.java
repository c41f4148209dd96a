package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.text.DateFormat;
import java.util.Date;

public class FormatUtil {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ApplicationResources");

	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			return key;
		}
	}

	public static String getString(String key, Object... args) {
		return MessageFormat.format(getString(key).replace("'", "''"), args);
	}

	public static String formatDT(String epochMillis) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(Long.parseLong(epochMillis)));
	}

	public static String findAndReplaceHTMLTags(String html) {
		return html == null ? "" : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	public static String findReplace(String text, String find, String replace) {
		return text.replace(find, replace);
	}
}
