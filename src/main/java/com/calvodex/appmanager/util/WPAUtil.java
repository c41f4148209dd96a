package com.calvodex.appmanager.util;

public class WPAUtil {

	/** The Webpage Analyzer add-on is a purchase; this install has none. */
	public static boolean checkForAddon() {
		return false;
	}
}
