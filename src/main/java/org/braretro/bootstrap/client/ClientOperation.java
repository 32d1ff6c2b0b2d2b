/*
 * Callback that ClientManager's watchdog invokes after tearing down a client.
 */
package org.braretro.bootstrap.client;

public interface ClientOperation {
	void restart();
}
