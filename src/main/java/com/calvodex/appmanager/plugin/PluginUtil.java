package com.calvodex.appmanager.plugin;

public class PluginUtil {

	/**
	 * This install is not an OpManager plug-in, so the OPM Plus limits do not restrict the type.
	 */
	public static boolean isallowedForOPMPlus(String monitorType) {
		return true;
	}
}
