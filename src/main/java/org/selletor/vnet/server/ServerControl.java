/*
 * Boots the program. It builds the shared ENV with config, thread pool and server lookup,
 * registers the backbone and proxy servers under those IDs, and listens through a Connector. Each
 * new connection's ALIVE event schedules handleConnect on the pool, which reads the first message
 * and routes it by its "server" variable to the registered Server, or replies with an error and
 * closes. main calls initServer and then startServer; startServer does nothing if an error was
 * recorded.
 */
package org.selletor.vnet.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.selletor.vnet.core.Connection;
import org.selletor.vnet.core.ConnectionStateEvent;
import org.selletor.vnet.core.ConnectionStateListener;
import org.selletor.vnet.core.Connector;
import org.selletor.vnet.core.Lookup;
import org.selletor.vnet.core.Message;
import org.selletor.vnet.core.MessageBuilder;
import org.selletor.vnet.core.ThreadPool;

/**
 * <p>
 * At startup, the ServerControl loads the config file <i>"vnetserver.cfg"</i>
 * (or <i>"vnet/vnetserver.cfg"</i>), registers the 'backbone' and 'proxy'
 * servers and accepts connections on port 4070.
 * </p>
 */
public class ServerControl implements ConnectionStateListener {
    private String errorMsg = null;
    private ENV env;
    private Connector connector;

    /** Create new ServerControl */
    public ServerControl() {
        Properties cnfg = new Properties();
        try(FileInputStream in = new FileInputStream("vnetserver.cfg")) { cnfg.load(in); }
        catch(IOException e1) {
            try(FileInputStream in = new FileInputStream("vnet/vnetserver.cfg")) { cnfg.load(in); }
            catch(IOException e2) {
                System.out.println("VNET: could not load config file.");
            }
        }
        // If neither file loads, an empty Properties is used.
        _init(cnfg);
    }

    public ServerControl(Properties cnfg) {
        _init(cnfg);
    }
    
    
    private void _init(Properties cnfg) {
        env = new ENV();
        env.config = cnfg;
        env.pool = new ThreadPool(20, 50, 30);
        env.serverLookup = new Lookup(true);
    }
    
    
    public void addServer(String serverID, Server s) {
        env.serverLookup.insert(serverID, s);
    }

    
    public ENV getEnv() { return env; }
    public String getErrorMessage() { return errorMsg; }
    
    
    public void handleConnect(Connection c) {
        try {
            Message r = c.readMessage();
            // A connection that ends before its first message is treated as an error and closed by
            // the catch.
            if(r==null) throw new IOException("unexpected EOF");
            String srv = r.getVar("server","");
            Server s = (Server)env.serverLookup.lookup(srv);
            // The chosen server now owns the connection; nothing here closes it on success.
            if(s!=null) s.handleConnect(c, r);
            else {
                MessageBuilder resp = new MessageBuilder(false);
                resp.addStatus(false);
                resp.addErrorMessage("VNS: unable to locate the requested server.");
                c.writeMessage(resp.getMessage());
                c.close();
            }
        }
        catch(IOException e) {
            // Any I/O failure, including one from the server's own handleConnect, closes the
            // connection.
            c.close();
        }
    }
    
    
    public boolean initServer() {
        // init backbone
        Server s = new BackBoneServer();
        // Setup stops at the first failure and leaves errorMsg set for main to print.
        if(s.initServer(env)) addServer("backbone", s);
        else {
            errorMsg = "Could not initialize 'backbone' server";
            return false;
        }
        // init proxy
        s = new ProxyServer();
        if(s.initServer(env)) addServer("proxy", s);
        else {
            errorMsg = "Could not initialize 'proxy' server";
            return false;
        }
        // start main connector (hardcoded into 4070)
        connector = new Connector(this, 4070);
        if(!connector.init()) {
            errorMsg = "Could not create server socket at port 4070";
            return false;
        }
        
        return true;
    }
    
    
    public void startServer() {
        if(errorMsg!=null) return;
        // connector is still null if initServer was never called, so nothing starts.
        if(connector!=null) connector.start();
    }
    

    public void stateChanged(ConnectionStateEvent e) {
        // Only ALIVE events start a login handler, which runs handleConnect by name on a pool
        // thread.
        if(e.getState()==ConnectionStateEvent.CONNECTION_ALIVE) env.pool.executeReflect(this, "handleConnect", e.getConnection());
    }
    
    
    public static void main(String[] args) {
        ServerControl sc = new ServerControl();
        if(!sc.initServer()) {
            System.out.println(sc.getErrorMessage());
            // Exits with status 1 after printing why setup failed.
            System.exit(1);
        }
        sc.startServer();
    }
    
}
