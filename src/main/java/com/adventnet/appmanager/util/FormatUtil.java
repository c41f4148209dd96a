package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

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
}
