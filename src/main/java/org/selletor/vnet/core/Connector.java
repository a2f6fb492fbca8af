/*
 * Opens outbound connections through the static connect method. As a thread, it also accepts
 * inbound sockets, wraps each in a Connection and announces it to the listener with an ALIVE
 * event. init must run before start: it binds the server socket, and on failure it clears the
 * socket so run returns at once.
 */
package org.selletor.vnet.core;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** 
 * The Connector is a class for making connections to and from sockets. 
 * 
 * <br> 
 * 
 */
public class Connector extends Thread {
	private ServerSocket serverSocket;
	private int port;
	private ConnectionStateListener listener; 

	public Connector(ConnectionStateListener listener,int port) 
	{
		super("Server Connector Thread");		
		this.port = port;
		this.listener = listener;
	}

	
	/** makes a connection to host:port.
	 * @return new connection or null on connection failure
	 */
	public static Connection connect(String host,int port) 
	{
		Connection conn = null;
		try {
			// Any failure, such as an unknown host, a refusal or an IO error, is printed and gives
			// null instead of an exception.
			conn = new Connection(new Socket(host,port));
		} catch (Exception e) {
			System.out.println("Connector:"+e.toString());
		}
		return conn;
	}

	public boolean init() 
	{
		boolean returner = true;

		try
		{
	    	serverSocket = new ServerSocket(port);
		} catch(IOException ioe) {
			returner = false;
			listener = null;
			serverSocket = null;
		}
		return returner;
	}
	
	public void run() 
	{
		Socket socket;
		Connection conn;
		
		if(serverSocket == null)
			return;
		
		while(true){
			try {
				socket = serverSocket.accept();
				conn = new Connection(socket);
				if(listener != null) {
					listener.stateChanged(new ConnectionStateEvent(conn,ConnectionStateEvent.CONNECTION_ALIVE));
				} else {
					// With no listener, nothing would receive the connection, so it is closed at
					// once.
					conn.close();
				}
			} catch (IOException ioe) {
				System.out.println("Connector(run):" + ioe.toString());
				System.out.println("Connector: re-entering loop in 1 second...");
				// The pause keeps a repeating accept failure from spinning the loop at full speed.
				try { sleep(1000); } catch(InterruptedException ie) { /*ignore*/ }
			}
		}
    }
	
}
