package org.selletor.vnet.core;

import java.util.EventObject;

/**
 * One change to a Lookup; which listener method receives it tells whether it was an add, replace
 * or remove.
 */
public  class LookupUpdateEvent extends EventObject
{
  public static final int VALUE_REPLACED = 1;
  public static final int VALUE_ADDED    = 2;
  public static final int VALUE_REMOVED  = 3;

  private String key; // key to object that gets added, removed or replaced
  private int id; // event type, ala VALUE_REPLACED etc.
  /**
   * oldValue is null for an add, newValue is null for a remove, and both are set for a replace.
   */
  private Object oldValue;
  private Object newValue;

  /*
   * @ param source This is the Lookup object that was
   *               modified (gotten from super).
   */
  public LookupUpdateEvent(Lookup source, int id, String key, 
                           Object oldValue, Object newValue)
  {
    super(source);
    this.id       = id;
    this.key      = key;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  /**
   * Returns the type of event, which is either VALUE_REPLACED, 
   * VALUE_REMOVED or VALUE_ADDED.
   */
  public int getId()
  {
    return id;
  }

  public String getKey()
  {
    return key;
  }

  public Lookup getLookup()
  {
    // The constructor only accepts a Lookup as source, so this cast always holds.
    return (Lookup) super.getSource();
  }

  /**
   * When an object is added, or replaced, this method
   * returns the object that has been inserted.
   */
  
  public Object getNewValue()
  {
    return newValue;
  }
  
  /**
   * When an object is replaced or deleted, this method
   * returns the object that has been deleted from the Lookup
   * object.
   *
   * <p> Warning: This will not accuratly reflect any changes made to
   * this object by other threads (e.g., if multiple threads
   * call this method, they will not necessarly get the actual
   * <i>oldValue</i>), thus an EventHandler method that process
   * an event and executed in the same thread it was sent in
   * should do it's work atomically to prevenet errors.
   *
   */
  public Object getOldValue()
  {
    return oldValue;
  }
  
}
