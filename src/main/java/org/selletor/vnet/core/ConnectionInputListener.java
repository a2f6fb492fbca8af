/*
 * Receives each message a Connection reads, before readMessage returns it.
 */
package org.selletor.vnet.core;

import java.util.EventListener;

public interface ConnectionInputListener extends EventListener {
	public void messageRead(ConnectionInputEvent cie);
}
