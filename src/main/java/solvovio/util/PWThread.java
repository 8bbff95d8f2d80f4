package solvovio.util;

/**
 * PWThread is almost a drop-in substitute for Thread, except that timed waits
 * must go through PWThread.wait.
 *
 * On Netscape browsers older than 4.0, a wait with a timeout greater than zero
 * is done as an untimed wait, and a helper thread notifies the object when the
 * timeout expires.  The waiter must be running inside a PWThread.
 *
 * Otherwise we simply use Object.wait.
 *
 * The constructors all pass through to Thread.
 */

public class PWThread extends Thread
{
  private static final boolean debug = false;
  /**
   * Decided once when the class loads.
   */
  private static final boolean useWaitWorkaround = EnvironmentProperties.browserNSlessThan4();
  private static int[] stateCounts = new int[4];
  private static int waitCount, notifyCount, threadCount;

  private Runnable target;

  /**
   * Waits on the given object for at most timeout milliseconds.  When the
   * workaround is in use, the calling thread must be a PWThread.
   */
  public static void wait(Object obj, long timeout) throws InterruptedException
  {
    // Both paths need the caller to hold obj's monitor, as Object.wait does; a negative timeout
    // reaches Object.wait and throws IllegalArgumentException.
    if (useWaitWorkaround == false || timeout <= 0)
    {
      obj.wait( timeout );
      return;
    }
    // Otherwise the helper thread does the timeout.

    PWThread thread = currentPWThread();
    // The caller holds obj's monitor until obj.wait releases it, and the worker must take that
    // monitor to notify, so the notify cannot land before the wait starts.
    thread.beginWait( obj, timeout );
    try
    {
      obj.wait();                     // timeout is done by the worker
    }
    finally
    {
      // If the worker fired, it already cleared waitingOn. After an early notify or interrupt,
      // clearing it here stops a later notify for a wait that has already ended.
      if (thread.waitingOn != null) thread.endWait();
    }
  }

  private static PWThread currentPWThread()
  {
    Thread thread = Thread.currentThread();
    if (thread instanceof PWThread)
    {
      return (PWThread) thread;
    }
    else
    {
      throw new IllegalArgumentException( "PWThread.wait called by non-PWThread from " + thread );
    }
  }

  private static final int STATE_NONE = 0;
  private static final int STATE_WAIT = 1;
  private static final int STATE_SLEEP = 2;
  private static final int STATE_NOTIFY = 3;
  /**
   * Guards worker, state, pendingDeadline, waitingOn and deadline.
   */
  private Object lock = new Object();
  private Thread worker;              // helper thread that does the timeout
  private int state;                  // indicates present state of the worker
  private long pendingDeadline;       // deadline of a sleep in progress
  private Object waitingOn;           // object the worker notifies at the deadline
  private long deadline;              // when the current wait times out

  private static void dumpStats()
  {
    System.err.println(
        "PWThread: nWaits = " + waitCount +
        ", nNotifies = " + notifyCount +
        ", nThreads = " + threadCount);

    System.err.println(
        "  state counts: none=" + stateCounts[0] +
        " wait=" + stateCounts[1] +
        " sleep=" + stateCounts[2] +
        " notify=" + stateCounts[3]);
  }

  // Constructors.

  public PWThread(Runnable target)
  {
    super();
    this.target = target;
  }

  public PWThread(Runnable target, String name)
  {
    super(name);
    this.target = target;
  }

  public PWThread(ThreadGroup group, Runnable target)
  {
    super(group, "PWThread");
    this.target = target;
  }

  public PWThread(ThreadGroup group, Runnable target, String name)
  {
    super(group, name);
    this.target = target;
  }

  public final void run()
  {
    try
    {
      target.run();
    }
    finally
    {
      // Clearing worker makes the helper return at its next check; a helper idle in lock.wait is
      // woken so it sees this.
      if (useWaitWorkaround)
      {
        synchronized (lock)
        {
          worker = null;
          if (state == STATE_WAIT)
          {
            lock.notifyAll();
          }
        }
      }
    }
  }

  private void beginWait(Object obj, long timeout)
  {
    // state is read outside the lock here, so this is only a hint.
    if (state == STATE_NOTIFY)
    {
      // Let the worker finish notifying its waitingOn.
      Thread.yield();
    }

    synchronized (lock)
    {
      long deadline = System.currentTimeMillis() + timeout;

      waitingOn = obj;
      this.deadline = deadline;

      switch (state)
      {
        case STATE_SLEEP:       // the worker wakes in time for the new deadline
          // Example: the worker sleeps until 500 ms from now but the new wait ends in 100 ms, so
          // it would wake late.
          if (pendingDeadline <= deadline) break;
          // otherwise it sleeps too long: start a new worker

        case STATE_NONE:
        case STATE_NOTIFY:
          // Any previous helper sees worker no longer matches it and returns. Daemon, so the
          // helper does not keep the VM running.
          worker = new Thread( new ThreadRunner(this), "PWThread worker for " + this.getName() );
          worker.setDaemon( true );
          worker.start();
          state = STATE_WAIT;
          break;

        case STATE_WAIT:        // wake up worker
          // Wakes the idle helper so it picks up the new waitingOn.
          lock.notifyAll();
          break;
      }
    }
  }

  private synchronized void endWait()
  {
    synchronized (lock)
    {
      waitingOn = null;
    }
  }

  /* Body of the helper thread: waits for a timed wait to begin, sleeps
     until its deadline and then notifies the waited-on object.  Returns as
     soon as the thread is no longer this PWThread's worker. */

  void workerLoop(Thread thread)
  {
    while (true)
    {
      long deadline;
      Object waitingOn;
      long now;

      synchronized (lock)
      {
        if (worker != thread) return;

        state = STATE_WAIT;

        waitLoop: while (true)            // common wait
        {
          if (this.waitingOn != null)
          {
            deadline = this.deadline;
            waitingOn = this.waitingOn;
            now = System.currentTimeMillis();

            if (deadline <= now)      // times up
            {
              // Cleared before notifying, so wait's finally skips endWait and the same wait is
              // notified only once.
              this.waitingOn = null;
              state = STATE_NOTIFY;
            }
            else                      // still sleeping until time is up
            {
              state = STATE_SLEEP;
              pendingDeadline = deadline;
            }

            // Sleep or notify outside of the lock.
            break waitLoop;
          }

          try
          {
            lock.wait( 0 );
          }
          catch (InterruptedException e)
          {
          }

          if (worker != thread) return;

        }
      }

      if (deadline > now)
      {
        // Sleep until the deadline, then look again.
        try
        {
          // After sleeping, the loop re-reads the fields because the wait may have ended or been
          // replaced meanwhile.
          sleep( deadline - now );
        }
        catch (InterruptedException e)
        {
        }
        continue;
      }

      // Notifies outside lock: the waiter holds obj and then takes lock in beginWait, so taking
      // them in the other order here could deadlock. notifyAll also wakes any other thread waiting
      // on obj.
      synchronized (waitingOn)
      {
        waitingOn.notifyAll();
      }
    }
  }
}
