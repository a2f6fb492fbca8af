/*
 * Contract for a service that gets the shared ENV once and then owns each connection whose login
 * names it.
 */
package org.selletor.vnet.server;

import java.io.IOException;

import org.selletor.vnet.core.Connection;
import org.selletor.vnet.core.Message;

public interface Server {
    public boolean initServer(ENV env);
    public void handleConnect(Connection c, Message login) throws IOException;
}
