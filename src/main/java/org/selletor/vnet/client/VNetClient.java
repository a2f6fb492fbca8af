package org.selletor.vnet.client;

import java.io.IOException;

import org.selletor.vnet.core.Connection;
import org.selletor.vnet.core.ConnectionInputEvent;
import org.selletor.vnet.core.ConnectionInputListener;
import org.selletor.vnet.core.ConnectionStateEvent;
import org.selletor.vnet.core.ConnectionStateListener;
import org.selletor.vnet.core.Connector;
import org.selletor.vnet.core.Message;
import org.selletor.vnet.core.MessageBuilder;
import org.selletor.vnet.core.MessageDispatcher;
import org.selletor.vnet.core.MessageHandler;
import org.selletor.vnet.core.ReplyListener;
import org.selletor.vnet.core.ReplyManager;
import org.selletor.vnet.core.ReplyWait;
import org.selletor.vnet.core.ThreadPool;

/**
 * Client access point to VNet.
 * <br>
 *
 */
public class VNetClient implements ConnectionStateListener,ConnectionInputListener,MessageHandler { 
	final static String actions[] = { Message.VNSE };
	
	VNCListener listener;
	String userName, password, hostName;
	ReplyManager replyManager;
	Connection serverConn;
	Object loginLock;
	MessageDispatcher dispatcher;
	ThreadPool pool;
	
	/** create a new instance of VNetClient
	 * @param listener a VNCListener to receive events, may be null.
	 */
	public VNetClient(VNCListener listener)
	{
		this.listener = listener;
		this.pool = new ThreadPool(2,10,5);
		dispatcher = new MessageDispatcher();
		serverConn = null;
		loginLock = new Object();
		replyManager = new ReplyManager();
		registerHandler(replyManager);
		registerHandler(this);
	}
	
	private void VNSEUserLogin(Message m)
	{
		String user = m.getVar("user");
		if(user != null && listener != null)
			listener.VNSE_userLogin(user);
	}
	
	private void VNSEUserLogout(Message m)
	{
		String user = m.getVar("user");
		if(user != null && listener != null)
			listener.VNSE_userLogout(user);
	}
	
	/** cancel a ReplyWait 
	 * @param replyID replyID as returned by sendMessage(Message,ReplyListener).
	 */
	public ReplyListener cancelReply(String replyID)
	{
		return replyManager.cancelReply(replyID);
	}
	
	/** Create a connection to targetID. 
	 * The behaviour of the connection is undefined until a 
	 * proxy connection has been established.
	 * 
	 * @return the new proxy connection or null on failure (not logged in, connect error, server refusal, IO error).
	 */
	public Connection connectToProxyConn(String targetConnID) 
	{
		String host, user, pass;
		synchronized(loginLock) {
			if(serverConn == null)
				return null;
			
			host = hostName;
			user = userName;
			pass = password;
		}
		Connection conn = Connector.connect(host, 4070);
		if(conn != null) {
			MessageBuilder mb = new MessageBuilder(false);
			mb.addVar("server", "proxy");
			mb.addVar("command", "connect");
			mb.addVar("user", user);
			mb.addVar("pass", pass);
			mb.addVar("targetID", targetConnID);
			try {
				conn.writeMessage(mb.getMessage());
				Message reply = conn.readMessage();
				if(reply == null) throw new IOException("unexpected EOF");
				if(reply.statusFail()) {
					conn.close();
					conn = null;
				} else {
					String connID = reply.getVar("connID","");
					conn.setProperty("connID", connID);
				}
			} catch (IOException ioe) {
				conn.close();
				conn = null;
			}
		}
		return conn;
	}
	
	/** Create a proxy connection to user. 
	 * The behaviour of the connection is undefined until a 
	 * proxy connection has been established.
	 * 
	 *  
	 * @return the new proxy connection or null on failure (not logged in, connect error, server refusal, IO error).
	 */
	public Connection createProxyConn(String user)
	{
		String host, vnetName, pass;
		synchronized(loginLock) {
			if(serverConn == null)
				return null;
			
			host = hostName;
			vnetName = userName;
			pass = password;
		}
		Connection conn = Connector.connect(host, 4070);
		if(conn != null) {
			MessageBuilder mb = new MessageBuilder(false);
			mb.addVar("server", "proxy");
			mb.addVar("command", "create");
			mb.addVar("user", vnetName);
			mb.addVar("pass", pass);
			mb.addVar("targetUser", user);
			try {
				conn.writeMessage(mb.getMessage());
				Message reply = conn.readMessage();
				if(reply == null) throw new IOException("unexpected EOF");
				if(reply.statusFail()) {
					conn.close();
					conn = null;
				} else {
					String connID = reply.getVar("connID","");
					conn.setProperty("connID", connID);
				}
			} catch (IOException ioe) {
				conn.close();
				conn = null;
			}
		}
		return conn;
	}

	public String[] getActions() 
	{
		return actions;
	}
	
	/** fetch active server connection
	 * @return server connection or null if not connected
	 */
	public Connection getServerConnection()
	{
		return serverConn;
	}

	public ThreadPool getThreadPool()
	{
		return pool;
	}
	
	/** get user name used for server login
	 */
	public String getUserName()
	{
		return userName;
	}
	
	public void handleMessage(Message m, Connection conn) 
	{
		String event = m.getVar("event");
		if(event != null && event.equals("user_login"))
			VNSEUserLogin(m);
		else if(event != null && event.equals("user_logout"))
			VNSEUserLogout(m);
	}
	
	/** login to a VNet server.
	 * @param host hostname to connect to
	 * @param user username to login
	 * @param pass password
	 * @return connection info string from server 
	 * @throws a VncException is thrown on failure
	 */
	public String login(String host, String user, String pass) throws VNCException
	{
		String errorReply = null;
		String connData = "";
		String newUser = "";

		if(serverConn != null) {
			throw new VNCException("Already connected to server.");
		}
		
		Connection conn = Connector.connect(host, 4070);
		if(conn != null) {
			MessageBuilder mb = new MessageBuilder(false);
			mb.addVar("server", "backbone");
			mb.addVar("user", user);
			mb.addVar("pass", pass);
			try {
				conn.writeMessage(mb.getMessage());
				Message msg = conn.readMessage();
				if(msg == null) throw new IOException("unexpected EOF");
				if(msg.statusFail()) {
					errorReply = msg.getErrorMessage();
					if(errorReply == null) errorReply = "Unknown server error.";
				} else {
					connData = msg.getBodyAsString();
					newUser = msg.getVar("name","");
				}
			} catch (IOException ioe) {
				errorReply = "IO error while talking to server.";
			}
			if(errorReply != null) {
				conn.close();
				conn = null;
			}
		} else {
			errorReply = "Could not connect to host.";
		}
		
		if(errorReply != null) {
			throw new VNCException(errorReply);
		}
		
		// Now change state(same variables) in exclusive mode.
		synchronized(loginLock) {
			if(serverConn != null) {
				conn.close();
				throw new VNCException("Already connected to server.");
			}

			serverConn = conn;
			hostName = host;
			userName = newUser;
			password = pass;
			serverConn.addConnectionStateListener(this);
			conn.addConnectionInputListener(this);
			pool.executeReflect(conn, "autoRead");
		}
		
		return connData;
	}
	
	/** logout from active server if any
	 */
	public void logout()
	{
		// Now change state(same variables) in exclusive mode.
		synchronized(loginLock) {
			if(serverConn != null) {
				serverConn.removeConnectionStateListener(this);
				serverConn.close();
				serverConn = null;
			}
		}
	}
	
	public void messageRead(ConnectionInputEvent cie) 
	{
		dispatcher.dispatchMessage(cie.getMessage(),cie.getConnection());
	}
	
	/** register a MessageHandler to receive incoming unmatched messages from the server connection. 
	 * @param handler handler to register
	 */
	public void registerHandler(MessageHandler handler) 
	{
		dispatcher.registerHandler(handler);
	}
	
	/** send a message to server and wait for reply. Should only be used
	 * for messages that want a reply(m.wantReply()).
	 * @return reply message, or null if the message does not want a reply
	 * @throws a VncException is thrown on failure or reply timeout
	 */
	public Message sendMessage(Message m) throws VNCException
	{
		Message reply = null;
		ReplyWait rw = null;
		
		if(m.wantReply())
			rw = new ReplyWait();
		
		String replyID = sendMessage(m,rw);
		if(rw != null) {
			reply = rw.waitForReply();
			if(reply == null) {
				replyManager.cancelReply(replyID);
				throw new VNCException("Reply timeout!");
			}
		}

		return reply;
	}

	/** send a message to server,the ReplyListener l will be signaled with the reply
	 * @l reply listener to signal with reply(may be null).
	 * @return replyID which can be used with cancelReply(String)
	 * @throws a VncException is thrown on failure.
	 */
	public String sendMessage(Message m,ReplyListener l) throws VNCException
	{
		String replyID = null;
		Connection conn = serverConn;
		
		if(conn == null)
			throw new VNCException("Not connected to server.");

		if(m.wantReply()) {
			replyID = replyManager.registerForReply(m,l);
			try {
				conn.writeMessage(m);
			} catch (IOException ioe) {
				replyManager.cancelReply(replyID);
				throw new VNCException("IO Error: "+ioe.getMessage());
			}
		} else {
			try {
				conn.writeMessage(m);
			} catch (IOException ioe) {
				throw new VNCException("IO Error: "+ioe.getMessage());
			}			
		}
		
		return replyID;
	}

	public void stateChanged(ConnectionStateEvent cse) 
	{
		switch(cse.getState()) {
		case ConnectionStateEvent.CONNECTION_CLOSED:
			synchronized(loginLock) {
				if(cse.getSource() == serverConn) {
					serverConn = null;
					replyManager.cancelAllReplies();
					if(listener != null)
						listener.VNCE_serverConnectionLost();
				}
			}
			break;
		}
	}
	
	/** unregister a MessageHandler.
	 * @param handler handler to unregister
	 */
	public void unregisterHandler(MessageHandler handler) 
	{
		dispatcher.unregisterHandler(handler);
	}
	
}
