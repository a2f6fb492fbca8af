package org.selletor.vnet.core;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Execution management for worker threads, basically a simple
 * thread pool.
 *
 * Call the same {@link Executable} object as often
 * you please from the same or any other thread,
 * any worker threads still running at the destroy()
 * call will continue to run until their task is done.
 *
 * @see Executable#execute(Object)
 *
 */

public class ThreadPool implements Runnable
{
  /**
   * Holds idle workers only; a busy worker is out of the list until workerDone returns it.
   */
  private List pool = new ArrayList();
  private int minThreads;
  private int maxThreads;
  private int totalThreads = 0;

  private Object lock = new Object();
  private volatile boolean stop = false;

  /**
   * Default, min 10 and max 50 threads, 30 threads
   * are made from the start.
   */
  public ThreadPool()
  {
    this(10,50,30);
  }

  /**
   * Create a thread pool with the given min->max,
   * starting with the average of the two.
   */
  public ThreadPool(int minThreads, int maxThreads)
  {
    // E.g. (10, 50) starts with 30 threads.
    this(minThreads, maxThreads, (minThreads+maxThreads)/2);
  }

  /**
   * Creates and starts a new threaded pool, running
   * startThreads in the pool.
   */
  public ThreadPool(int minThreads, int maxThreads, int startThreads)
  {
    this.minThreads = minThreads;
    this.maxThreads = maxThreads;

    for (int i=0; i < startThreads; i++)
    {
      Worker w = new Worker();
      Thread t = new Thread(w);
      t.start();
      pool.add(w);
      totalThreads++;
    }

    // Monitor thread that tops idle workers back up to minThreads once a second.
    Thread t = new Thread(this);
    t.setPriority(Thread.MIN_PRIORITY+2);
    t.start();
  }

  /**
   * Stops the pool and all idle workers.
   */

  public void destroy()
  {
    synchronized(lock)
    {
      // Only idle workers are stopped here; busy ones see stop in workerDone and retire there.
      stop = true;

      while (pool.size() > 0)
      {
        Worker w = (Worker) pool.remove(pool.size()-1);
        w.stop();
      }
    }
  }

  /**
   * Just runs the .execute() on the supplied object.
   */
  public void execute(Executable ex)
  {
    Worker w;
    synchronized(lock)
    {
      // The lock covers only taking a worker; the task is handed over outside it.
      w = getWorkerHelper();
    }
    // If the worker has not reached wait() yet, it sees target set and skips waiting.
    w.execute(ex, null);
  }

  public void execute(Executable ex, Object arg)
  {
    Worker w;
    synchronized(lock)
    {
      w = getWorkerHelper();
    }
    w.execute(ex,arg);
  }

  /**
   * Calls the passed in method name in target, typically
   * a setter of sorts (setMax(int newVal)).
   * TARGET: <i>method(void)</i>.
   */

  public void executeReflect(Object target, String method)
  {
    executeReflect(target, method, new Object[]{});
  }

  /**
   * Calls the passed in method name in target, typically
   * a setter of sorts (setMax(int newVal)).
   * TARGET: <i>method(arg)</i>.
   */

  public void executeReflect(Object target, String method, Object arg)
  {
    executeReflect(target, method, new Object[]{arg});
  }

  /**
   * Calls the passed in method name in target, typically
   * a setter of sorts (setMax(int newVal)).
   * TARGET: <i>method(arg1, arg2)</i>.
   */

  public void executeReflect(Object target, String method, Object arg1, Object arg2)
  {
    executeReflect(target, method, new Object[]{arg1,arg2});
  }

  /**
   * Calls the passed in method name in target, typically
   * a setter of sorts (setMax(int newVal)).
   * TARGET: <i>method(arg1, arg2, arg3)</i>.
   */

  public void executeReflect(Object target, String method, Object arg1, Object arg2, Object arg3)
  {
    executeReflect(target, method, new Object[]{arg1,arg2,arg3});
  }

  /**
   * @see #executeReflect(Object,String,Object)
   */

  public void executeReflect(Object target, String method, Object[] args)
  {
    Class cls = target.getClass();
    Class[] argTypes = new Class[args.length];
    for (int i = 0; i < args.length; i++)
    {
      // Parameter types come from the runtime classes; a null argument throws here, outside the
      // try.
      argTypes[i] = args[i].getClass(); // hope that getClass() does not throw nullPointer
    }

    try
    {
      Method m;
      try
      {
        m = cls.getMethod(method, argTypes);
      }
      catch (NoSuchMethodException e)
      {
        // an Integer argument finds setMax(int) by the primitive types of the wrappers
        m = cls.getMethod(method, MethodType.methodType(void.class, argTypes).unwrap().parameterArray());
      }
      Worker w;
      synchronized(lock)
      {
        w = getWorkerHelper();
      }
      // target goes in as the task argument, which ReflectWrapper uses as the receiver of invoke.
      w.execute(new ReflectWrapper(m,args), target);
    }
    catch (Exception e)
    {
      // Lookup and hand-over errors are printed, not thrown to the caller.
      System.out.println("ThreadPool(executeReflect):"+ e.toString());
    }
  }

  /**
   *  Returns a new or existing worker from the pool.
   */
  private Worker getWorkerHelper()
  {
    Worker w;
    // Never refuses work: with no idle worker a new thread starts, even beyond maxThreads.
    if (pool.isEmpty())
    {
      w = new Worker();
      Thread t = new Thread(w);
      t.start();
      totalThreads++;
    }
    else
    {
      w = (Worker) pool.remove(pool.size()-1);
    }
    return w;
  }

  /**
   * Keep a reasonable number of threads in the thread pool.
   */
  public void run()
  {
    int size = 0;
    while (!stop)
    {
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException e)
      {
      }
      synchronized(lock)
      {
        size    = pool.size();
      }
      // Workers are made outside the lock and added under it; stop ends the top-up early.
      while (size < minThreads && !stop)
      {
        Worker w = new Worker();
        Thread t = new Thread(w);
        t.start();
        synchronized(lock)
        {
          pool.add(w);
          totalThreads++;
          size = pool.size();
        }
      }
    }
  }

  public void setMaxThreads(int max)
  {
    synchronized(lock)
    {
      this.maxThreads = max;
    }
  }

  public void setMinThreads(int min)
  {
    synchronized(lock)
    {
      this.minThreads = min;
    }
  }

  // can be called from the worker thread very often
  public void workerDone(Worker w)
  {
    synchronized(lock)
    {
      // maxThreads caps idle workers, not total; a worker finding the idle list full, or the pool
      // stopped, retires.
      if (pool.size() >= maxThreads || stop)
      {
        w.stop();
        totalThreads--;
        return;
      }
      pool.add(w);
    }
  }

  private class Worker implements Runnable
  {
    private volatile Executable target;
    private volatile Object arg;
    private volatile boolean stop = false;

    Worker(){}

    /**
     * Synchronized so notifyAll wakes the worker waiting on this same monitor.
     */
    public synchronized void execute(Executable ex, Object arg)
    {
      this.target = ex;
      this.arg = arg;
      notifyAll();
    }

    public void run()
    {
      while (!stop)
      {
        // Re-checked after each wake, so both stop() and a spurious wakeup are handled.
        while (target == null && !stop)
        {
          try
          {
            synchronized(this)
            {
              // checked again under the lock, so an execute() in between is not missed
              if (target == null && !stop)
              {
                wait();
              }
            }
          }
          catch (InterruptedException e)
          {}
        }
        if (!stop)
        {
          try
          {
            target.execute(arg);
          }
          catch (Exception e)
          {
            System.out.println(e.toString());
            e.printStackTrace();
          }
          finally
          {
            // Cleared in finally so the worker goes back to idle even when the task throws.
            target = null;
            arg    = null;
          }
          workerDone(this);
        }
      }
    }

    public synchronized void stop()
    {
      stop = true;
      notifyAll();
    }
  }

  private static class ReflectWrapper implements Executable
  {
    private Method method;
    private Object[] args;

    public ReflectWrapper(Method method, Object[] args)
    {
      this.method = method;
      this.args   = args;
    }

    public void execute(Object classToCall)
    {
      try
      {
        // classToCall is the target object passed to executeReflect.
        method.invoke(classToCall,args);
      }
      catch (Exception e)
      {
        System.out.println(e.toString());
        e.printStackTrace();
      }
    }
  }

}
