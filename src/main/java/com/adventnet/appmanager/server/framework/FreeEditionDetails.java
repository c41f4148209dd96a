package com.adventnet.appmanager.server.framework;

public class FreeEditionDetails {
	private static final FreeEditionDetails FREE_EDITION = new FreeEditionDetails();

	public static FreeEditionDetails getFreeEditionDetails() {
		return FREE_EDITION;
	}

	/** An unlicensed install: the free edition's fixed monitor count. */
	public int getNumberOfMonitorsPermitted() {
		return 5;
	}
}
