package org.selletor.vnet.core;

/**
 * <p>
 * A callback interface you register with
 * {@link ReplyManager#registerForReply(Message, ReplyListener)} that gets
 * called when a reply for a request has arrived.
 */

public interface ReplyListener
{
  /**
   * Called at most once per registration; the entry is removed before delivery.
   */
  public void deliverReply(Message m);
}
