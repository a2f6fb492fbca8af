/*
 * Chains listeners into a binary tree. Each node holds two listeners and passes every event to
 * first, then to second. A listener field therefore holds null, one listener, or a node. add
 * returns the other argument when one is null, so no node ever wraps a null. Removal rebuilds only
 * the path down to the removed listener and collapses a node into its surviving child.
 */
package org.selletor.vnet.core;

import java.util.EventListener;

public class CoreEventMulticaster implements ConnectionInputListener,ConnectionStateListener,LookupUpdateListener {
	protected EventListener first;
	protected EventListener second;

	protected CoreEventMulticaster(EventListener a,EventListener b) 
	{
		first = a;
		second = b;
	}
	
	static public ConnectionInputListener add(ConnectionInputListener a,ConnectionInputListener b)
	{
		return (ConnectionInputListener)addInternal(a,b);
	}
	
	static public ConnectionStateListener add(ConnectionStateListener a,ConnectionStateListener b)
	{
		return (ConnectionStateListener)addInternal(a,b);
	}
	
	static public LookupUpdateListener add(LookupUpdateListener a, LookupUpdateListener b)
	{
		return (LookupUpdateListener)addInternal(a,b);
	}
	

	static EventListener addInternal(EventListener a,EventListener b) 
	{
		// Example: adding A to null returns A; adding B then gives node(A,B); adding C gives
		// node(node(A,B),C), so events reach A, then B, then C.
		if(a == null) return b;
		if(b == null) return a;
		return new CoreEventMulticaster(a,b);
	}
	
 
	public void messageRead(ConnectionInputEvent cie) 
	{
		((ConnectionInputListener)first).messageRead(cie);
		((ConnectionInputListener)second).messageRead(cie);
	}

	protected EventListener remove(EventListener listener)
	{
		// If a direct child matches, the sibling replaces this whole node.
		if(listener == first)
			return second;
		if(listener == second)
			return first;
		
		EventListener a = removeInternal(first,listener);
		EventListener b = removeInternal(second,listener);
		// Unchanged subtrees mean the listener was not found, so the same node is returned.
		// Otherwise addInternal discards any child that became null.
		if(a == first && b == second) 
			return this;
		else
		 	return addInternal(a,b);
	}
	
	static public ConnectionInputListener remove(ConnectionInputListener old,ConnectionInputListener listener)
	{
		return (ConnectionInputListener)removeInternal(old,listener);
	}
	
	static public ConnectionStateListener remove(ConnectionStateListener old,ConnectionStateListener listener)
	{
		return (ConnectionStateListener)removeInternal(old,listener);
	}
	
	static public LookupUpdateListener remove(LookupUpdateListener old,LookupUpdateListener listener)
	{
		return (LookupUpdateListener)removeInternal(old,listener);
	}
	
	static EventListener removeInternal(EventListener old,EventListener listener)
	{
		// Removing the only listener, or removing from null, gives null. A plain listener that
		// does not match is kept.
		if(old == null || old == listener) {
			return null;
		} else if(old instanceof CoreEventMulticaster) {
			return ((CoreEventMulticaster)old).remove(listener);
		} else {
			return old;
		}
	}

	public void stateChanged(ConnectionStateEvent cse)
	{
		((ConnectionStateListener)first).stateChanged(cse);
		((ConnectionStateListener)second).stateChanged(cse);
	}
	
	public void valueAdded(LookupUpdateEvent e)
	{
		((LookupUpdateListener)first).valueAdded(e);
		((LookupUpdateListener)second).valueAdded(e);
	}

	public void valueRemoved(LookupUpdateEvent e)
	{
		((LookupUpdateListener)first).valueRemoved(e);
		((LookupUpdateListener)second).valueRemoved(e);
	}
	
	public void valueReplaced(LookupUpdateEvent e)
	{
		((LookupUpdateListener)first).valueReplaced(e);
		((LookupUpdateListener)second).valueReplaced(e);
	}
	
}
