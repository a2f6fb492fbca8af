/*
 * Receives lifecycle changes; Connection.close calls it once, right after the socket is shut.
 */
package org.selletor.vnet.core;

import java.util.EventListener;

public interface ConnectionStateListener extends EventListener {
	public void stateChanged(ConnectionStateEvent cse);
}
