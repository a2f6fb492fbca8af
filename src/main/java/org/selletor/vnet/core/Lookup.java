package org.selletor.vnet.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * Erlang style lookup table, using a Hastable for
 * the actual lookup and a linked list for easy enumeration.
 */

public class Lookup
{
  private boolean      replace;
  private AList        list;
  private Hashtable    hash;
  private Random       rand;

  private LookupUpdateListener listener = null;


  /**
   * replace decides what insert(key, value) does with a key already present: true swaps in the new
   * entry and moves it to the list tail, false keeps the old entry and returns false.
   */
  public Lookup(boolean replace)
  {
    this.replace = replace;
    list = new AList();
    hash = new Hashtable();
    rand = new Random();
  }

  /**
   * Adds a lookup update event listener.
   * The object that calls this method must make sure
   * it removes itself properly if destroyed as the
   * {@link Lookup} object will hold a reference to it
   * as long as the {@link Lookup} object exists as the
   * listeners are stored in a linked list.
   */
  public void addLookupUpdateListener(LookupUpdateListener l)
  {
    synchronized(hash)
    {
      listener = CoreEventMulticaster.add(listener, l);
    }
  }

  public AList getList()
  {
    return list;  
  }

  /**
   * Every method here locks this same table, so callers can hold it to make several calls one
   * atomic step.
   */
  public Object getLockObject()
  {
    return hash;
  }

  /**
   * Stores value under a fresh random numeric key that never overwrites a live entry, and returns
   * that key.
   */
  public String insert(Object value)
  {
    AList.Entry entry;
    AList.Entry old = null;
    String key;
    
    entry = new AList.Entry(value);

    synchronized(hash)
    {
      key = String.valueOf(rand.nextInt());

      // Hashtable.put returns the previous mapping; on a clash the old entry is put back and
      // another key is tried.
      while ( (old = (AList.Entry) hash.put(key, entry)) != null)
      {
        // generate a new random, otherwise the key would
        // be reassigned to the new value
        hash.put(key, old);
        key = String.valueOf(rand.nextInt());
      }
  
      // The list keeps insertion order, so walking getList() visits the oldest entry first.
      list.insertLast(entry);

      entry.key = key;
      // The listener field is read once into a local, so the null check and the call see the same
      // value.
      LookupUpdateListener l = listener;
      if (l != null)
      {
        l.valueAdded(new LookupUpdateEvent(
                           this, LookupUpdateEvent.VALUE_ADDED, 
                           key, null, entry.getObject() ) );
      }

      return key;
    }
    
  }

  public boolean insert(String key, Object value)
  {
    AList.Entry entry;
    AList.Entry old = null;
    boolean ok = false;
    
    entry = new AList.Entry(value, key);

    synchronized(hash)
    {
      // Put first, then restore if replacing is off, so one put decides both cases.
      old = (AList.Entry) hash.put(key, entry);

      if (old == null)
      {
        // no previous object, just insert
        list.insertLast(entry);
        ok = true;
      }
      else
      {
        // key existed, 'old' to 'new' action
        if (replace)
        {
          // A replaced entry moves to the tail, so list order follows the latest insert.
          list.remove(old);
          list.insertLast(entry);
          ok = true;
        }
        else // restore old one
        {
          hash.put(key, old);
          ok = false;
        }
      }

      LookupUpdateListener l = listener;
      // Listeners hear only about changes that happened; a rejected insert fires no event.
      if (l != null && ok == true)
      {
        if (old == null)
        {
          l.valueAdded(new LookupUpdateEvent(
                           this, LookupUpdateEvent.VALUE_ADDED, 
                           key, null, entry.getObject() ) );
        }
        else
        {
          l.valueReplaced(new LookupUpdateEvent(
                           this, LookupUpdateEvent.VALUE_REPLACED, 
                           key, old.getObject(), entry.getObject() ) );
        }
      } // if listener
    }
    return ok;
    
  }

  public Object lookup(String key)
  {
    AList.Entry entry = null;

    // Hashtable throws on a null key, so null is answered here instead.
    if (key == null)
    {
      return null;
    }

    synchronized(hash)
    {
      entry = (AList.Entry) hash.get(key);
      if (entry != null)
      {
        return entry.getObject();
      }
      else
      {
        return null;
      }
    }
  }

  public Object remove(String key)
  {
    AList.Entry entry;

    if (key == null)
    {
      return null;
    }

    synchronized(hash)
    {
      entry = (AList.Entry) hash.remove(key);
      if (entry != null)
      {
        list.remove(entry); 
      }

      LookupUpdateListener l = listener;
      if (l != null && entry != null)
      {
        l.valueRemoved(new LookupUpdateEvent(
                           this, LookupUpdateEvent.VALUE_REMOVED, 
                           key, entry.getObject(), null  ) );
      }

      if (entry == null)
      {
        return null;
      }
      else
      {
        return entry.getObject();
      }
    }
    
  }

  /*
   *  Removes and frees all values in the lookup table.
   */

  public void removeAll()
  {
    synchronized(hash)
    {
      Enumeration e = hash.keys();
      while( e.hasMoreElements() )
      {
        // Each key goes through remove(), so listeners get one valueRemoved per entry and the list
        // is emptied too.
        remove( (String) e.nextElement() );
      }
    }

  }

  /**
   * Removes a lookup update event listener
   */
  public void removeLookupUpdateListener(LookupUpdateListener l)
  {
    synchronized(hash)
    {
      listener = CoreEventMulticaster.remove(listener, l);
    }
  }


}
