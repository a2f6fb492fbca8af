/*
 * Event that carries one message read by a Connection, which is the event's source.
 */
package org.selletor.vnet.core;

import java.util.EventObject;

public class ConnectionInputEvent extends EventObject {
	Message message;
	
	public ConnectionInputEvent(Connection source,Message message) 
	{
		super(source);
		this.message = message;
	}

	/**
	 * The constructor accepts only a Connection as source, so this cast always succeeds.
	 */
	public Connection getConnection()
	{
		return (Connection)getSource();
	}
	
	public Message getMessage()
	{
		return message;
	}
	
	public String toString()
	{
		return "ConnectionInputEvent{"+message.toString()+"}";
	}
	
}
