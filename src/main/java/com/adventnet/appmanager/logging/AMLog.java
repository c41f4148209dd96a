/*
 * Static front to three java.util.logging loggers: AppManager for general messages, ServerAgent
 * for agent messages and RBM for its own debug output.
 */
package com.adventnet.appmanager.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AMLog {
	private static final Logger LOGGER = Logger.getLogger("AppManager");
	private static final Logger SERVER_AGENT = Logger.getLogger("ServerAgent");
	private static final Logger RBM = Logger.getLogger("RBM");

	public static void debug(String message) {
		// FINE level, so these messages are dropped under the default INFO threshold unless the
		// level is lowered.
		LOGGER.fine(message);
	}

	public static void info(String message) {
		LOGGER.info(message);
	}

	public static void logRBMDebug(String message) {
		RBM.fine(message);
	}

	public static void serverAgent(String message) {
		SERVER_AGENT.info(message);
	}

	/**
	 * Same level as serverAgent; both log at INFO.
	 */
	public static void serverAgentInfo(String message) {
		SERVER_AGENT.info(message);
	}

	public static void serverAgentErr(String message, Throwable t) {
		SERVER_AGENT.log(Level.SEVERE, message, t);
	}

	public static void debug(String message, Throwable t) {
		LOGGER.log(Level.FINE, message, t);
	}
}
