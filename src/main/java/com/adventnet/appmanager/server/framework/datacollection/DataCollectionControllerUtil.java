package com.adventnet.appmanager.server.framework.datacollection;

public class DataCollectionControllerUtil {

	/**
	 * This install holds no product licence, so no further monitor may be added.
	 */
	public static boolean isallowed() {
		return false;
	}
}
