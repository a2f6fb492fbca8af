package org.selletor.vnet.core;

import java.io.IOException;

/**
 * The MessageDispatcher's primary function is to provide
 * a handler "dispatcher". The MessageDispatcher object maintains a
 * list of references to MessageHandler objects, added by calling the
 * method: <i>registerHandler(MessageHandler)</i>.
 *
 */

public class MessageDispatcher implements MessageHandler
{
  /**
   * Actions this dispatcher answers itself in handleMessage; the constructor registers them.
   */
  final static String[] actions =
  {
    "vnet.ping", "vnet.list_actions"
  };

  private Lookup handlers;
  private String name;

  public MessageDispatcher()
  {
    // replace is true, so registering a second handler for an action makes the later one win.
    handlers = new Lookup(true);
    registerHandler(this);
  }

  public void dispatchMessage(Message message, Connection connection)
  {
    String action = message.getAction();
    // A message with no A variable gives a null action, which lookup answers with null, so it
    // takes the unhandled path.
    MessageHandler mh = (MessageHandler) handlers.lookup(action);
    if (mh != null)
    {
      mh.handleMessage(message, connection);
    }
    else
    {
      System.out.println("MessageDispatcher: Not Handeled: "+message);
      // An error reply is sent only when the sender asked for one; REPID copies the request's
      // REQID so the sender can match it.
      if (message.wantReply())
      {
        MessageBuilder mb = new MessageBuilder(false);
        mb.addReplyID(message.getRequestID());
        mb.addAction(Message.REPLY);
        mb.addTo(message.getFrom());
        // name is null until setName is called, and addVar then leaves F out.
        mb.addFrom(name);
        mb.addStatus(false);
        mb.addErrorMessage(name+": unsupported action: '"+
                              message.getAction()+"'");
        Message m = mb.getMessage();
        // postMessage is tried first; writeMessage is used only when it returns false.
        if (!connection.postMessage(m))
        {
          try
          {
            connection.writeMessage(m);
          }
          catch (IOException e)
          {
            System.out.println("MessageDispatcher: Connection write error !");
          }
        }
      }
    }
  }

  public String[] getActions()
  {
    return actions;
  }

  public Lookup getHandlerLookup()
  {
    return handlers;
  }

  /**
   * Hmm, why is MessageDispatcher a MessageHandler?
   * Well, to easily build the vnet.list_action action so
   * that you can see what messages the network supports.
   * Any action other than "vnet.ping" is answered with the
   * comma separated list of registered actions.
   *
   * @see MessageHandler#handleMessage(Message, Connection)
   */

  public void handleMessage(Message message, Connection connection)
  {
    // Any action other than vnet.ping falls through to the action listing below.
    if (message.getAction().equals("vnet.ping"))
    {
      if (message.wantReply())
      {
        MessageBuilder mb = new MessageBuilder(false);
        mb.addReplyID(message.getRequestID());
        mb.addAction(Message.REPLY);
        mb.addTo(message.getFrom());
        mb.addFrom(name);
        mb.addVar("time", Long.toString(System.currentTimeMillis()));
        Message m = mb.getMessage();
        if (!connection.postMessage(m))
        {
          try
          {
            connection.writeMessage(m);
          }
          catch (IOException e)
          {
            System.out.println("MH(vnet.ping): Connection write error !");
          }
        }
      }
      return;
    }
    if (message.wantReply())
    {
      MessageBuilder mb = new MessageBuilder(false);
      mb.addReplyID(message.getRequestID());
      mb.addAction(Message.REPLY);
      mb.addTo(message.getFrom());
      mb.addFrom(name);

      AList.Entry node;
      StringBuffer actions = new StringBuffer();
      // Body is the registered action names, comma separated in list order, e.g.
      // "vnet.ping,vnet.list_actions,reply".
      node = handlers.getList().getHead();
      AList.Entry nextNode;

      while (node != null)
      {
        actions.append(node.getKey());
        nextNode = node.getNextEntry();

        if (nextNode != null)
        {
          actions.append(",");
        }
        node = nextNode;
      }
      mb.setBody(actions.toString());
      Message m = mb.getMessage();
      if (!connection.postMessage(m))
      {
        try
        {
          connection.writeMessage(m);
        }
        catch (IOException e)
        {
          System.out.println("MH(vnet.list_actions): Connection write error !");
        }
      }
    }
  }

  public void registerHandler(MessageHandler h)
  {
    // Holding the Lookup's lock makes all of a handler's actions appear at once to others using
    // the same lock.
    synchronized (handlers.getLockObject())
    {
      String[] actions = h.getActions();
      for (int i = 0; i < actions.length; i++)
      {
        handlers.insert(actions[i], h);
      }
    }
  }

  public void setName(String name)
  {
    this.name = name;
  }


  public void unregisterHandler(MessageHandler h)
  {
    synchronized (handlers.getLockObject())
    {
      String[] actions = h.getActions();
      for (int i = 0; i < actions.length; i++)
      {
        // Only the actions h still owns; a later handler that took one over keeps it.
        if (handlers.lookup(actions[i]) == h)
        {
          handlers.remove(actions[i]);
        }
      }
    }
  }

}
