/*
 * Callbacks from VNetClient: a user logged in or out, or the server connection closed.
 */
package org.selletor.vnet.client;

public interface VNCListener {
	public void VNSE_userLogin(String user);
	public void VNSE_userLogout(String user);
	public void VNCE_serverConnectionLost();
}
