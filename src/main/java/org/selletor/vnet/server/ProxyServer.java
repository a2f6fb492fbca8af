/*
 * Pairs two connections so that each reaches the other. A "create" login registers a waiting
 * connection under a generated connID and records which user may join it. A "connect" login from
 * that user, naming the connID as targetID, is registered too and cross-wired with the target in
 * both directions. proxyLookup maps connIDs to connections, and stateChanged drops each registered
 * connection from it. Any other command gets an error reply and the connection is closed.
 */
package org.selletor.vnet.server;

import java.io.IOException;

import org.selletor.vnet.core.Connection;
import org.selletor.vnet.core.ConnectionStateEvent;
import org.selletor.vnet.core.ConnectionStateListener;
import org.selletor.vnet.core.Lookup;
import org.selletor.vnet.core.Message;
import org.selletor.vnet.core.MessageBuilder;

public class ProxyServer implements Server, ConnectionStateListener {

    private ENV env;
    private Lookup proxyLookup;
    
    
    public Lookup getProxyLookup() {
        return proxyLookup;
    }

    
    public void handleConnect(Connection c, Message login) throws IOException {
        
        String command = login.getVar("command","");
        if(command.equals("create")) this.handleCreateProxy(c, login);
        else if(command.equals("connect")) this.handleConnectProxy(c, login);
        else {
            MessageBuilder resp = new MessageBuilder(false);
            resp.addStatus(false);
            resp.addErrorMessage("proxy: command not supported: '"+command+"'");
            c.writeMessage(resp.getMessage());
            c.close();
        }
        
        
    }
    
    
    public void handleConnectProxy(Connection c, Message login) throws IOException{
        MessageBuilder resp = new MessageBuilder(false);
        String username = login.getVar("user","");
        String password = login.getVar("pass","");
        
        if(env.authenticate(username, password)) {
            Connection target = (Connection)proxyLookup.lookup(login.getVar("targetID",""));
            // The joiner must be logged in as the targetUser recorded at creation; an unknown
            // targetID or a different user gets an error and is closed.
            if(target!=null && target.getProperty("targetUser","").equals(username)) {
                c.setProperty("user", username);
                String connID = proxyLookup.insert(c);
                c.setProperty("connID",connID);
                c.addConnectionStateListener(this);
                resp.addVar("connID", connID);
                // Each connection becomes an input and state listener of the other, so what one
                // side reads and its state changes are delivered to its peer.
                target.addConnectionStateListener(c);
                target.addConnectionInputListener(c);
                c.addConnectionStateListener(target);
                c.addConnectionInputListener(target);
                c.writeMessage(resp.getMessage());
                // If the target died before the wiring, the new connection is closed at once;
                // otherwise its autoRead runs on the pool.
                if(!target.isAlive()) c.close();
                else env.pool.executeReflect(c, "autoRead");
                System.out.println("proxy connect: "+target.getProperty("connID","")+" + "+connID);
            }
            else {
                resp.addStatus(false);
                resp.addErrorMessage("proxy: Could not connect to proxy.");
                c.writeMessage(resp.getMessage());
                c.close();
            }
        }
        else {
            resp.addStatus(false);
            resp.addErrorMessage("proxy: Incorrect login.");
            c.writeMessage(resp.getMessage());
            c.close();
        }
    }
    
    
    public void handleCreateProxy(Connection c, Message login) throws IOException {
        MessageBuilder resp = new MessageBuilder(false);
        String username = login.getVar("user","");
        String password = login.getVar("pass","");
        
        if(env.authenticate(username, password)) {
            c.setProperty("user", username);
            // Inserting without a key returns the generated ID, which the client gets back as
            // connID.
            String connID = proxyLookup.insert(c);
            c.setProperty("connID",connID);
            // Recorded for handleConnectProxy, which admits only this user as the peer.
            c.setProperty("targetUser",login.getVar("targetUser",""));
            c.addConnectionStateListener(this);
            resp.addVar("connID", connID);
            c.writeMessage(resp.getMessage());
            // The creator starts reading at once, before any peer has joined.
            env.pool.executeReflect(c, "autoRead");
            System.out.println("proxy created: "+connID);
        }
        else {
            resp.addStatus(false);
            resp.addErrorMessage("proxy: Incorrect login.");
            c.writeMessage(resp.getMessage());
            c.close();
        }
    }

    
    public boolean initServer(ENV env) {
        this.env = env;
        proxyLookup = new Lookup(false);
        return true;
    }

    
    /**
     * Removes the connection on every state event it receives; the log reads the connID back from
     * the connection's property.
     */
    public void stateChanged(ConnectionStateEvent e) {
        Connection c = e.getConnection();
        proxyLookup.remove(c.getProperty("connID", ""));
        System.out.println("proxy removed: "+c.getProperty("connID",""));
    }
}
