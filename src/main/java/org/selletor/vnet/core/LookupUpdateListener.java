package org.selletor.vnet.core;

import java.util.EventListener;

/**
 * An interface for classes that want to be notified of updates to
 * a Lookup table. See java.util.EventListener for more info.
 */

public interface LookupUpdateListener extends EventListener
{
  /**
   * All three are called while the Lookup's lock is held.
   */
  public void valueAdded(LookupUpdateEvent e);
  public void valueReplaced(LookupUpdateEvent e);
  public void valueRemoved(LookupUpdateEvent e);
}
