package org.selletor.vnet.core;

public class ReplyWait implements ReplyListener
{
  public final static int STATUS_WAITING = 0;
  public final static int STATUS_READY = 1;
  public final static int STATUS_TIMEOUT = 2;
  private final static int defaultTimeout = 10000; // 10 seconds

  private volatile Message reply;
  private volatile int     status;

  public ReplyWait()
  {
    status = STATUS_WAITING;
    reply = null;
  }

  public void deliverReply(Message m)
  {
    synchronized(this)
    {
      // Only the first reply counts, and none is taken after a timeout.
      if (status == STATUS_WAITING)
      {
        reply = m;
        status = STATUS_READY;
        notifyAll();
      }
    }
  }

  public int getStatus()
  {
    return status;
  }

  public Message waitForReply()
  {
    return waitForReply (defaultTimeout);
  }

  public Message waitForReply (int milis)
  {
    synchronized(this)
    {
      try
      {
        // A reply delivered before this call returns at once; wait(0) waits with no time limit.
        // Looped, so a spurious wakeup waits on for the time that is left.
        long end = System.currentTimeMillis() + milis;
        long left = milis;
        while (status == STATUS_WAITING && (milis == 0 || left > 0))
        {
          wait(left);
          left = (milis == 0) ? 0 : end - System.currentTimeMillis();
        }
      }
      catch (InterruptedException e)
      {
      }
      if (status == STATUS_WAITING) // timeout...
      {
        // Once TIMEOUT is set, a late deliverReply is ignored and null is returned.
        status = STATUS_TIMEOUT;
      }
    } // sync
    return reply;
  }


}
