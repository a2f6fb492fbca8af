/*
 * Doubly linked list of caller-created entries, each with an object and an optional key. A caller
 * keeps an Entry so it can unlink it later in constant time. An entry may sit in only one list at
 * a time, because inserting it overwrites its prev and next links.
 */
package org.selletor.vnet.core;

/**
 * A doubly linked list of Entry objects.
 *
 * @see Entry
 */
public class AList {

	public static class Entry {
		public Entry prev;
		public Entry next;
		public Object obj;
		public String key;
	
		public Entry(Object obj) 
		{
			this(obj,null);
		}
		
		public Entry(Object obj,String key) 
		{
			this.obj = obj;
			this.key = key;
		}
		
		public String getKey()
		{
			return key;
		}
		
		public Entry getNextEntry() 
		{
			return next;
		}

		public Object getObject() 
		{
			return obj;
		}
	
		public Entry getPrevEntry() 
		{
			return prev;
		}
	}
	
	private int size;
	private Entry head;
	private Entry tail;
	
	public AList() 
	{
		head = null;
		tail = null;
		size = 0;
	}
	
	public Entry getHead() 
	{
		return head;
	}
	
	public Entry getTail() 
	{
		return tail;
	}

	/**
	 * Works on an empty list too: head and tail then both become e.
	 */
	public void insertFirst(Entry e) 
	{	
		e.prev = null;
		e.next = head;
		if(head == null) {
			head = e;
			tail = e;
		} else {
			head.prev = e;
			head = e;
		}
		size++;
	}
	
	public void insertLast(Entry e) 
	{
		e.prev = tail;
		e.next = null;
		if(tail == null) {
			tail = e;
			head = e;
		} else {
			tail.next = e;
			tail = e;
		}
		size++;
	}
	
	public boolean isEmpty() 
	{
		if(size == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * e must belong to this list. Its neighbours are joined around it, but e keeps its own prev
	 * and next links.
	 */
	public void remove(Entry e) 
	{
		if(e.prev != null)
			e.prev.next = e.next;
		if(e.next != null)
			e.next.prev = e.prev;
		if(head == e)
			head = e.next;
		if(tail == e)
			tail = e.prev;
		size--;
	}
	
	/**
	 * Returns null and leaves size unchanged when the list is empty.
	 */
	public Entry removeFirst() 
	{
		Entry old = head;
		if(old != null)
			remove(head);
		return old;
	}
	
	public Entry removeLast()
	{
		Entry old = tail;
		if(old != null)
			remove(tail);
		return old;
	}
	
	public int size()
	{
		return size;
	}
	
}
