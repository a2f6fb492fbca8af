package org.selletor.vnet.core;

import java.io.UnsupportedEncodingException;

/**
 * A class to help building message objects,
 * as a message "header" is normally built from a series
 * of small strings put together it seem redundant to keep
 * modifing those small strings when a
 * simple add string, would save memory and risk time by
 * making less temp strings....a E.g:
 *
 * <pre>

 * MessageBuilder mb = new MessageBuilder(128);
 * mb.addTo("131145002);
 * mb.addFrom("12222222);
 * mb.addAction("say");
 * mb.addVar("msg", "Hello World!");
 * return mb.getMessage();
 *
 * </pre>
 */

public class MessageBuilder
{
  private StringBuffer header;
  private byte[] body;


  public MessageBuilder()
  {
    this(128,false);
  }

  public MessageBuilder(boolean wantReply)
  {
    this(128,wantReply);
  }

  public MessageBuilder(int size)
  {
    this(size,false);
  }

  /**
   * wantReply puts WR=1 first in the header; size is only the buffer's starting capacity.
   */
  public MessageBuilder(int size, boolean wantReply)
  {
    header = new StringBuffer(size);
    if (wantReply)
    {
      addVar(Message.WANT_REPLY, "1");
    }
  }

  /********** Message tags  (convience methods) *******************/

  public void addAction(String val)
  {
    addVar(Message.ACTION,val);
  }

  public void addErrorMessage(String val)
  {
    addVar(Message.ERRORMSG,val);
  }


  public void addFrom(String val)
  {
    addVar(Message.FROM,val);
  }

  public void addReplyID(String val)
  {
    addVar(Message.REPLY_ID,val);
  }


  public void addRequestID(String val)
  {
    addVar(Message.REQUEST_ID,val);
  }
  
  public void addStatus(boolean statusOK)
  {
    if(!statusOK)
    {
      addVar(Message.STATUS_FAIL,"1");
    }
    // Status OK is detected by the absence
    // of a Failure indicator
  }

  public void addTo(String val)
  {
    addVar(Message.TO,val);
  }


  /************************* END ***********************************/

  public void addVar(String name, String value)
  {
    // A null name or value adds nothing, so e.g. addReplyID(null) leaves REPID out entirely.
    if (name == null || value == null)
    {
      return;
    }
    // '&' goes only between variables, e.g. "WR=1&A=say", never leading or trailing.
    if (header.length() > 0)
    {
      header.append("&");
    }
    // Values are appended unescaped; one containing '&' reads back cut short by Message.getVar.
    header.append(name).append('=').append(value);
  }


  public Message getMessage()
  {
    // Each call makes a new Message from the header so far; a null body becomes an empty one in
    // Message.
    return new Message(header.toString(), body);
  }

  public void setBody(String str)
  {
    try
    {
      // On an encoding failure the previous body is kept.
      body = str.getBytes("ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      System.out.println("Message.Builder: "+e.toString());
    }
  }

  public void setBody(byte[] data)
  {
    body = data;
  }


}
