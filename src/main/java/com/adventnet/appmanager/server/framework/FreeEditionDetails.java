package com.adventnet.appmanager.server.framework;

public class FreeEditionDetails {

	/** The free edition's fixed monitor count. */
	private static final int FREE_EDITION_MONITORS = 5;
	private static final FreeEditionDetails FREE_EDITION = new FreeEditionDetails();

	public static FreeEditionDetails getFreeEditionDetails() {
		return FREE_EDITION;
	}

	public int getNumberOfMonitorsPermitted() {
		return FREE_EDITION_MONITORS;
	}
}
