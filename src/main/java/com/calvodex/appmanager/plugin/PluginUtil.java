package com.calvodex.appmanager.plugin;

import java.util.ArrayList;
import java.util.List;

/** Licensing of the plug-in edition: this install is no plug-in and holds no plug-in licence. */
public class PluginUtil {

	public static boolean isPlugin() {
		return false;
	}

	public static boolean isOPMPlusElBasedLic() {
		return false;
	}

	/** Index 1: the category's maximum in APM, 2: used in the category, 3: licensed elements, 4: used elements. */
	public static ArrayList<Integer> getConsumedCountDetailsInSAMCategory(String category) {
		return new ArrayList<>(List.of(0, 0, 0, 0, 0));
	}

	/**
	 * This install is not an OpManager plug-in, so the OPM Plus limits do not restrict the type.
	 */
	public static boolean isallowedForOPMPlus(String monitorType) {
		return true;
	}
}
