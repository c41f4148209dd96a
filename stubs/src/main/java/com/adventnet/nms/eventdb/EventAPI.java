/*
 * Stand-in for the network-management platform's event API (not served by any registry):
 * only the clean-up interval this project reads.
 */
package com.adventnet.nms.eventdb;

import java.rmi.RemoteException;

public interface EventAPI {

	/** Days that events are kept. */
	int getCleanEventInterval() throws RemoteException;
}
