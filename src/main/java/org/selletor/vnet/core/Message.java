package org.selletor.vnet.core;

import java.io.UnsupportedEncodingException;

/*
 *  A wrapper class for a network message, containing
 *  a header and a body. The body part contains any type
 *  of binary data, but the header contains plain text and
 *  is presented with a HTML GET style variable sting, e.g.
 *
 *  <code>T=131145002&F=13133445&A=say&encoding=ISO_8859_1</code>
 *
 *  The header is plain 8859-1 text string, and can not contain any
 *  binary data, this is because it is considered to be
 *  somewhat of a programmers convenience when debugging he/she has a
 *  easy read clear text message. This  also ensures that the header is
 *  compatible with old HHTML GET style variable recpies ;)
 *
 *  The header is intended to hold commands and other headers that is
 *  used to determine the type of message, the destination etc. However,
 *  any kind of string variables can be added to the header part, as
 *  long as they conform to the format validity rules.
 *
 *  The body part contains a binary represetation of the message, it may
 *  be a plain string (ISO-8859-1, or something unicode based such as UTF-8
 *  or UTF-16),or image data, or whatever the programmer wants :)
 *
 * <p>
 *
 * A Message object is read only, to construct a 
 * new message see {@link MessageBuilder}, which is often used simply
 * as follows:<p>
 *
 * <pre>
 * MessageBuilder b = new MessageBuilder();
 * b.addAction("say");
 * b.addVar("msg", "Hello World!");
 * b.addVar("to", "131145002");
 * b.addVar("from", "13133445");
 * Message m = b.getMessage();
 * </pre>
 * <p>
 *
 * A Message object can be used in for two basic actions, either
 * a simple query (.say("Hello") to 131145002 from 13133445) or
 * a more complex action  where a reply to the message is wanted, e.g.
 * "please start a new system to handle this request". The Message has a flag
 * (wantReply()) that can be set when the sender wants a reply to the message,
 * this flag is set by constructing the {@link MessageBuilder} with
 * <i>wantReply</i> set to true. The REQID tag is added by
 * {@link ReplyManager#registerForReply(Message, ReplyListener)}.
 * <p>
 * Sample on sending a message:<p>
 *
 * <pre>
 * MessageBuilder b = new MessageBuilder();
 * b.addAction("say");
 * b.addVar("msg", "Hello World!");
 * b.addVar("to", "131145002");
 * b.addVar("from", "13133445");
 * Message m = b.getMessage();
 * rp.dispatchMessage(m, conn);
 * return true;
 * </pre>
 * <p>
 *
 * Sample use to get a reply:<p>
 *
 * <pre>
 * MessageBuilder b = new MessageBuilder(true);
 * b.addAction("say");
 * b.addVar("msg", "thank you");
 * b.addVar("to", "131145002");
 * b.addVar("from", "13133445");
 * Message m = b.getMessage();
 * ReplyWait w = new ReplyWait();
 * rm.registerForReply(m, w); // Adds the REQID tag
 * rp.dispatchMessage(m, conn); // send message
 * Message r = w.waitForReply(10000); // wait max 10 seconds for a reply
 * if (r != null) // could be null due to timeout, or system error
 * {
 *   System.out.println("execution .thank'ed, status: "+r.statusFail());
 *   return true;
 * }
 * return false;
 * </pre>
 * <p>
 *
 */


public class Message
{
  public static final String WANT_REPLY= "WR";
  public static final String REQUEST_ID= "REQID";
  public static final String REPLY_ID    = "REPID";
  public static final String TO        = "T";
  public static final String FROM      = "F";
  public static final String ACTION    = "A";
  public static final String STATUS_FAIL  = "SF";
  public static final String ERRORMSG     = "EM";
  public static final String VNSE      = "VNSE";
  public static final String REPLY = "reply";

  private String    header; // Header =  metadata about the message
  private byte[]    body;   // Body  = typically the message

  /**
   * A null header becomes "" and a null body an empty array, so the getters never return null.
   */
  public Message(String header, byte[] body)
  {
    if (header != null)
    {
      this.header = header;
    }
    else
    {
      this.header = "";
    }

    if (body != null)
    {
      this.body = body;
    }
    else
    {
      this.body = new byte[0];
    }
  }

  public Message(byte[] header, byte[] body)
  {
    if (header != null)
    { 
      try
      {
        // ISO-8859-1 maps every byte to one char, so getHeaderAsData gives the same bytes back.
        this.header = new String(header, "ISO-8859-1"); 
      }
      catch (UnsupportedEncodingException e)
      {
        System.out.println("Message: "+e.toString());
        this.header = "";
      }
      
    }
    else
    {
      this.header = "";
    }

    if (body != null)
    {
      this.body = body;
    }
    else
    {
      this.body = new byte[0];
    }
  }

  /**
   * Adds a prefix to the header of the message, to minimize
   * allocations, this is meant to be used by other objects to do deliver
   * message functions. Not for general usage.
   */
  public void addPrefix (String name, String value)
  {
    // Prepending makes getVar find this variable before any later one of the same name, e.g.
    // header "A=say" with ("REQID","42") becomes "REQID=42&A=say". On an empty header the result
    // ends in '&', which getVar tolerates.
    header = name+'='+value+'&'+header;
  }

  /* Convenience methods */

  public String getAction()
  {
    return getVar(ACTION);
  }

  public byte[] getBodyAsData()
  {
    return body;
  }


  public String getBodyAsString()
  {
    try
    {
      // Always decoded as ISO-8859-1, whatever an encoding variable in the header says.
      return new String(body, "ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      System.out.println("Message: "+e.toString());
      return "";
    }
  }

  public String getErrorMessage()
  {
    return getVar(ERRORMSG);
  }

  public String getFrom()
  {
    return getVar(FROM);
  }

  public byte[] getHeaderAsData()
  {
    try
    {
      return header.getBytes("ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      System.out.println("Message: "+e.toString());
      return new byte[0];
    }
  }

  public String getHeaderAsString()
  {
    return header;
  }

  public String getReplyID()
  {
    return getVar(REPLY_ID);
  }

  public String getRequestID()
  {
    return getVar(REQUEST_ID);
  }

  public String getTo()
  {
    return getVar(TO);
  }

  /**
   * Returns the value of the first whole-name match, or null if none. E.g. in "SF=1&F=9",
   * getVar("F") skips the "F=" inside "SF=" and returns "9".
   */
  public String getVar(String name)
  {
    if ( name == null)
    {
      return null;
    }

    String str=header;
    int start,stop;

	  // A match at index 0 is accepted without a check, since the first variable has no leading
	  // '&'.
	  start = str.indexOf(name+"=");

    // only match whole variable names, not the tail of a longer one
    while (start > 0 && str.charAt(start-1) != '&')
    {
      start = str.indexOf(name+"=", start+1);
    }
    
    if (start < 0)
    {
      return null;
    }

    // The value runs to the next '&' or the end; "A=" yields "", not null.
    stop = str.indexOf('&', start);

    if (stop < 0 || stop > str.length())
    {
      stop = str.length();
    }
    
    return str.substring( (start+name.length()+1), stop);
  }

  public String getVar (String name, String defaultVal)
  {
    String val = getVar(name);
    if (val == null)
    {
      return defaultVal;
    }
    else
    {
      return val;
    }
  }

  public boolean statusFail()
  {
    // Only the exact value "1" means failure; an absent tag or any other value means success.
    return getVar(STATUS_FAIL,"").equals("1");
  }

  public String toString()
  {
    return "HEADER:"+header+";BODY:<"+body.length+" bytes>";
  }

  public boolean wantReply()
  {
    return getVar(WANT_REPLY,"").equals("1");
  }

}
