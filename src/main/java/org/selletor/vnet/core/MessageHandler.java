package org.selletor.vnet.core;

public interface MessageHandler
{
  /**
   * Each name becomes a key in the dispatcher's lookup, mapped to this handler.
   */
  public String[] getActions();

  /*
   * Senders alias ("vnet.base_name@node.example") can be
   * fetched by Message.getFrom().
   *
   */
  public void handleMessage(Message m, Connection cnntn);
}
