/*
 * Matches replies to the requests that asked for them. registerForReply stores a listener under a
 * random key in a Lookup that does not replace, and prefixes that key to the request header as
 * REQID. When a "reply" action arrives, handleMessage removes the listener keyed by the message's
 * REPID and hands it the reply.
 */
package org.selletor.vnet.core;

import java.io.IOException;

public class ReplyManager implements MessageHandler
{
  static final String[] actions =
  {
    Message.REPLY
  };

  Lookup lookup = new Lookup(false);

  public ReplyManager()
  {

  }

  public void cancelAllReplies()
  {
    lookup.removeAll();
  }

  public ReplyListener cancelReply(String requestID)
  {
    return (ReplyListener) lookup.remove(requestID);
  }

  public String[] getActions()
  {
    return actions;
  }

  public void handleMessage(Message m, Connection c)
  {
    String replyID = m.getReplyID();

    // Removing rather than looking up delivers each reply at most once; a missing REPID gives null
    // and takes the unmatched path.
    Object value = lookup.remove(replyID);

    if (value != null)
    {
      ( (ReplyListener) value).deliverReply(m);
    }
    else
    {
      System.out.println("ReplyManager: REPLY NOT HANDELED: "+ m.toString());
      if (m.wantReply())
      {
        MessageBuilder mb = new MessageBuilder(false);
        mb.addReplyID(m.getRequestID());
        mb.addTo(m.getFrom());
        mb.addAction(Message.REPLY);
        mb.addStatus(false);
        mb.addErrorMessage("ReplyManger: sorry, your reply could not"+
                           " be delivered");
        Message error = mb.getMessage();
        if (!c.postMessage(error))
        {
          try
          {
            c.writeMessage(error);
          }
          catch (IOException e)
          {
            System.out.println("ReplyManger: AARRGHH! (could not send error message)");
          }
        }
      }
    }
  }

  public String registerForReply(Message m, ReplyListener h)
  {
    // The message's header is changed in place, so call this before sending it.
    String tag = lookup.insert(h);
    m.addPrefix(Message.REQUEST_ID,tag);
    return tag;
  }


}
