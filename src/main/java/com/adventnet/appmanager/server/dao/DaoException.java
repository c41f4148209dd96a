/*
 * Checked exception carrying a message and the underlying cause of a data access failure.
 */
package com.adventnet.appmanager.server.dao;

public class DaoException extends Exception {
	public DaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
