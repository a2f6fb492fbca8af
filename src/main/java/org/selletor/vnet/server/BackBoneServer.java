/*
 * Logs authenticated users into a shared name lookup, relays each message they send to another
 * logged-in user or to a local dispatcher, and tells the others about logins and logouts.
 * handleConnect checks the password, picks a unique name and replies with the names already
 * online. It then registers the user and starts two pool tasks: the connection's autoWrite and the
 * handleConnection read loop. loginLock serialises logins against stateChanged, so the user list
 * sent in a reply and the set of users notified match the lookup at that moment.
 */
package org.selletor.vnet.server;

import java.io.IOException;
import java.util.StringTokenizer;

import org.selletor.vnet.core.AList;
import org.selletor.vnet.core.Connection;
import org.selletor.vnet.core.ConnectionStateEvent;
import org.selletor.vnet.core.ConnectionStateListener;
import org.selletor.vnet.core.Executable;
import org.selletor.vnet.core.Lookup;
import org.selletor.vnet.core.Message;
import org.selletor.vnet.core.MessageBuilder;
import org.selletor.vnet.core.MessageDispatcher;


public class BackBoneServer implements Server, ConnectionStateListener {

    private ENV env;
    private Lookup userLookup;
    private Object loginLock;
    private MessageDispatcher dispatcher;
    
    
    
    /**
     * Looks the target up by name; if it is not online, the miss is logged, and only when the
     * sender asked for a reply does it get a failed REPLY carrying its own request ID so it can
     * match the answer.
     */
    private void forwardMessage(Message m, String to, Connection source) {
        User u = (User)userLookup.lookup(to);
        if(u!=null) send(u.conn, m);
        else {
            System.out.println("Unknown target: "+to);
            if(m.wantReply()) {
                MessageBuilder reply = new MessageBuilder(false);
                reply.addReplyID(m.getRequestID());
                reply.addAction(Message.REPLY);
                reply.addStatus(false);
                reply.addErrorMessage("VNS: user not online: '"+to+"'");
                send(source, reply.getMessage());
            }
        }
    }
    
    
    public MessageDispatcher getDispatcher() {
        return dispatcher;
    }
    
    
    /**
     * Joins all user names in lookup-list order with commas and no trailing comma, e.g. alice and
     * bob give "alice,bob"; with nobody online the result is an empty string.
     */
    private String getUserList() {
        StringBuffer ulst = new StringBuffer();
        AList.Entry e = userLookup.getList().getHead();
        while(e!=null) {
            ulst.append(((User)e.getObject()).name);
            e=e.getNextEntry();
            if(e!=null) ulst.append(",");
        }
        return ulst.toString();
    }
    
    
    public Lookup getUserLookup() {
        return userLookup;
    }
    
    
    public void handleConnect(Connection c, Message login) throws IOException {
        MessageBuilder resp = new MessageBuilder(false);
        String username = login.getVar("user","");
        String password = login.getVar("pass","");
        
        if(env.authenticate(username, password)) {
            synchronized(loginLock) {
                // The list is taken before the newcomer is inserted, so neither the reply body nor
                // the login notice includes the new user.
                String ulst = getUserList();
                resp.setBody(ulst);
                String uname = username;
                int nc = 1;
                // duplicate logins get a numbered suffix, starting at [2]
                while(userLookup.lookup(uname)!=null) uname = username+"["+(++nc)+"]";
                c.setProperty("user", uname);
                c.addConnectionStateListener(this);
                resp.addVar("name", uname);
                // The reply is written directly because the connection's autoWrite is only started
                // further down.
                c.writeMessage(resp.getMessage());
                User u = new User(uname, c);
                // From here on, forwardMessage and multiSend can reach this user by name.
                userLookup.insert(uname, u);
                env.pool.executeReflect(c, "autoWrite");
                env.pool.executeReflect(this, "handleConnection", c);

                MessageBuilder dispatch = new MessageBuilder();
                dispatch.addAction(Message.VNSE);
                dispatch.addVar("event", "user_login");
                dispatch.addVar("user", uname);
                // Only users in the earlier snapshot get the notice, which leaves out the
                // newcomer.
                multiSend(dispatch.getMessage(), ulst);

                System.out.println("login: "+uname);
            }
        }
        else {
            // A failed login gets a status-false reply and the connection is closed.
            resp.addStatus(false);
            resp.addErrorMessage("VNS: Incorrect login.");
            c.writeMessage(resp.getMessage());
            c.close();
        }
    }
    
    
    ///// handle connection on backbone-server /////
    public void handleConnection(Connection c) {
        // Reads until readMessage returns null or throws; in both cases the finally block closes
        // the connection.
        try {
            for(;;) {
                Message m = c.readMessage();
                if(m==null) break;
                String to = m.getTo();
                // Dispatching is handed to the pool with the dispatcher as context, so MDInvoker
                // runs it outside this read loop.
                if(to==null || to.equals("VNS")) env.pool.execute(new MDInvoker(m, c), dispatcher);
                else forwardMessage(m, to, c);
            }
        }
        catch(Exception e) {
            System.out.println("VNS: connection error: "+e);
        }
        finally {
            c.close();
        }
    }
    
    
    /**
     * Always succeeds; the dispatcher takes env.name as its name.
     */
    public boolean initServer(ENV env) {
        this.env = env;
        loginLock = new Object();
        userLookup = new Lookup(false);
        dispatcher = new MessageDispatcher();
        dispatcher.setName(env.name);
        return true;
    }
    
    
    /**
     * Sends m to each name in a comma-separated list and skips names no longer in the lookup; an
     * empty string yields no tokens.
     */
    private void multiSend(Message m, String uNames) {
        StringTokenizer st = new StringTokenizer(uNames, ",");
        while(st.hasMoreTokens()) {
            String uName = st.nextToken();
            User u = (User)userLookup.lookup(uName);
            if(u!=null) send(u.conn, m);
        }
    }
    
    
    /** queues m for c's autoWrite, or writes it directly while autoWrite has not started */
    private void send(Connection c, Message m) {
        // A write failure closes the connection instead of passing the exception on.
        try { if(!c.postMessage(m)) c.writeMessage(m); }
        catch(IOException e) { c.close(); }
    }

    
    /**
     * Removes the user under loginLock. Only if someone was really removed do the remaining users
     * get a logout notice, and the departed user is not among them. The log line is printed either
     * way.
     */
    public void stateChanged(ConnectionStateEvent e) {
        Connection c = e.getConnection();
        synchronized(loginLock) {
            String uname = c.getProperty("user");
            User u = (User)userLookup.remove(uname);
            if(u!=null) {
                MessageBuilder dispatch = new MessageBuilder();
                dispatch.addAction(Message.VNSE);
                dispatch.addVar("event", "user_logout");
                dispatch.addVar("user", uname);
                multiSend(dispatch.getMessage(), getUserList());
            }
            System.out.println("logout: "+uname);
        }
    }
    
    
    /** a MessageDispatcher invoker class */
    private static class MDInvoker implements Executable {
        public Message m;
        public Connection c;

        public MDInvoker(Message m, Connection c) { this.m=m; this.c=c; }
        /**
         * ctx must be a MessageDispatcher; handleConnection passes the server's own.
         */
        public void execute(Object ctx) { ((MessageDispatcher)ctx).dispatchMessage(m, c); }
    }
}
