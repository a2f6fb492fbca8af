/*
 * Connection lifecycle event: Connector fires ALIVE for each accepted socket, and Connection.close
 * fires CLOSED.
 */
package org.selletor.vnet.core;

import java.util.EventObject;

public class ConnectionStateEvent extends EventObject {
	public static final int CONNECTION_ALIVE = 1;
	public static final int CONNECTION_CLOSED = 2;
	int state;
	
	public ConnectionStateEvent(Object o,int state)
	{
		super(o);
		this.state = state;
	}
	
	/**
	 * The source is typed Object, so this cast fails if the source is not a Connection.
	 */
	public Connection getConnection()
	{
		return (Connection)getSource();
	}
	
	public int getState() 
	{
		return state;
	}
	
	public String toString()
	{
		return "<ConnectionStateEvent>";
	}
}
