package com.adventnet.appmanager.serveragent.factory;

/**
 * Applies what an agent sent to its host monitor.
 */
public interface ServerAgentInterface {
	void doAction();
}
