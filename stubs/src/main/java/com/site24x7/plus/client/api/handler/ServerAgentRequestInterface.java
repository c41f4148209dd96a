/*
 * Stand-in for the agent-communication framework (com.site24x7.plus, not served by any registry): the type every handler the factory returns has.
 */
package com.site24x7.plus.client.api.handler;

public interface ServerAgentRequestInterface {
}
