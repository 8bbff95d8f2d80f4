/*
 * Delivers the messages of one MsgQueue on a delivery thread, keeping three circular doubly linked
 * lists: ready messages (when == 0) in arrival order, timed messages sorted by deadline, and
 * sidelined messages (when == -1) held until mainline. enqueue, sideline, mainline and cancel move
 * messages between lists under this object's lock and wake a sleeping thread with notifyAll. run
 * takes messages from nextMessage and delivers each while holding the MsgQueue's lock. A delivery
 * thread ends when it is no longer deliveryThread, when killed is set, or when a stop was
 * requested and both the ready and the timed lists are empty.
 */
package solvovio.pod;

import solvovio.rpc.Channel;
import solvovio.util.PWThread;

/** A message queue whose messages are delivered by a thread of its
 * own on behalf of a MsgQueue. */

public class TCBMsgQueue implements Runnable {

  /** Each of the three queues is a circular doubly linked list. */

  Msg readyQueue;                  /* msgs ready to deliver */
  Msg timedQueue;                  /* msgs with a deadline */
  Msg sidelineQueue;               /* msgs held until mainline() */

  protected boolean sleeping = false;
  boolean stopRequested = false;
  protected boolean flushNeeded = false;
  private static int threadCounter = 0;
  protected boolean theFutureIsNow = false;

  Thread deliveryThread;
  MsgQueue queue;
  int pendingCount;

  private synchronized static int nextThreadNumber() {
    return threadCounter++;
  }

  /**
   * A null q gets a fresh MsgQueue; a q already bound to another TCBMsgQueue is refused, so each
   * MsgQueue has at most one of these.
   */
  public TCBMsgQueue(MsgQueue q) {
    if (q == null)
      q = new MsgQueue();
    else if (q.tcbQueue != null)
      throw new IllegalArgumentException();
    q.tcbQueue = this;
    queue = q;
  }

  public final MsgQueue msgQueue() {
    return queue;
  }

  /** Subclasses override this to accept a particular lock key.
   * The default accepts none. */

  protected boolean isAcceptableKey(Object lockKey) {
    return false;
  }

  /** Starts delivery on the given thread, or on a new thread if none
   * is given.  Without a given thread nothing happens when a delivery
   * thread is already running for the same refQueue. */

  public synchronized void start(Thread needyThread, TCBMsgQueue refQueue) {
    stopRequested = false;
    if (needyThread == null) {
      // A later call that brings a thread, or a different refQueue, replaces deliveryThread; the
      // old thread then exits at its next check in nextMessage, because deliveryThread no longer
      // matches it.
      if (deliveryThread != null && refQueue == this.refQueue)
        return;
      needyThread = new PWThread(this, "MsgQueue-" + nextThreadNumber());
    }
    needyThread.start();
    deliveryThread = needyThread;
    this.refQueue = refQueue;
    if (sleeping) {
      sleeping = false;
      notifyAll();
    }
  }

  public synchronized void stop() {
    // Only sets a flag, so the thread keeps delivering ready messages and waiting for timed ones
    // until both lists are empty.
    if (deliveryThread != null && !stopRequested) {
      stopRequested = true;
      if (sleeping) {
        sleeping = false;
        notifyAll();
      }
    }
  }

  /**
   * Inserts msg just before after, or at the tail (before the head) when after is null, and
   * returns the head. For example, with list A<->B and after == A, msg goes between B and A and
   * becomes the new head.
   */
  private Msg inOrderedList(Msg list, Msg msg, Msg after) {
    if (list == null) {
      msg.prevMsg = msg;
      msg.nextMsg = msg;
      return msg;
    } else {
      Msg successor = (after == null ? list : after);
      Msg predecessor = successor.prevMsg;
      predecessor.nextMsg = msg;
      msg.prevMsg = predecessor;
      successor.prevMsg = msg;
      msg.nextMsg = successor;
      return (after == list ? msg : list);
    }
  }

  /**
   * Returns null when msg was the only element, or the successor when msg was the head.
   */
  private Msg fromOrderedList(Msg list, Msg msg) {
    Msg predecessor = msg.prevMsg;
    Msg successor = msg.nextMsg;
    /* Cleared links mark the msg as no longer enqueued. */
    msg.nextMsg = null;
    msg.prevMsg = null;
    if (successor == msg)
      return null;
    predecessor.nextMsg = successor;
    successor.prevMsg = predecessor;
    return (list == msg ? successor : list);
  }

  /**
   * Because timedQueue is sorted, this stops at the first later deadline; theFutureIsNow moves
   * every timed message regardless of its deadline.
   */
  private void moveDueMessages(long when) {
    while ((timedQueue != null &&
            (timedQueue.when <= when || theFutureIsNow))) {
      Msg msg = timedQueue;
      timedQueue = fromOrderedList(timedQueue, msg);
      msg.when = 0;
      readyQueue = inOrderedList(readyQueue, msg, null);
      pendingCount++;
    }
  }

  public synchronized void enqueue(Msg msg, long delayInMillis,
                                   boolean useRelativeDelay) {
    if (msg.queue != queue)
      throw new IllegalArgumentException();
    // A message already in any list keeps its place, so a second enqueue does nothing.
    if (msg.nextMsg != null)
      return;
    long now = 0;
    // A relative delay becomes an absolute deadline, for example now 1000 and delay 500 give 1500;
    // if the sum overflows, the deadline is Long.MAX_VALUE.
    if (delayInMillis <= 0) {
      useRelativeDelay = false;
      delayInMillis = 0;
    } else if (useRelativeDelay) {
      now = System.currentTimeMillis();
      delayInMillis = now + delayInMillis;
      if (delayInMillis < now)
        delayInMillis = Long.MAX_VALUE;
    }
    // Due messages are moved first so they stay ahead of this one; an absolute deadline already
    // past is treated as ready.
    if (timedQueue != null) {
      if (!useRelativeDelay) {
        now = System.currentTimeMillis();
        if (delayInMillis <= now)
          delayInMillis = 0;
      }
      moveDueMessages(now);
    }
    // A sleeping thread is woken for a ready message, or for a timed one only when it becomes the
    // earliest deadline, which shortens the timed wait.
    boolean forceWakeup = sleeping;
    msg.when = delayInMillis;
    if (delayInMillis == 0) {
      readyQueue = inOrderedList(readyQueue, msg, null);
      pendingCount++;
    } else {
      Msg after = timedQueue;
      // Finds the first message with a later deadline, so equal deadlines keep arrival order. For
      // example, deadlines 100 and 200 with a new 150 put it before 200; with no later deadline,
      // after is null and the message goes to the tail.
      found:
      if (after != null) {
        do {
          if (after.when > delayInMillis)
            break found;
          after = after.nextMsg;
          forceWakeup = false;
        } while (after != timedQueue);
        after = null;
      }
      timedQueue = inOrderedList(timedQueue, msg, after);
    }
    if (forceWakeup) {
      sleeping = false;
      notifyAll();
    }
  }

  public synchronized void sideline(Msg msg) {
    if (msg.queue != queue)
      throw new IllegalArgumentException();
    if (msg.nextMsg != null)
      return;
    msg.when = -1;
    sidelineQueue = inOrderedList(sidelineQueue, msg, null);
  }

  /**
   * Messages matching mark (all of them when mark is null) leave the sideline; with clear false
   * they are dropped rather than made ready. nextMsg is read first because removal clears the
   * links.
   */
  public synchronized void mainline(Object mark, boolean clear) {
    Msg msg = sidelineQueue;
    boolean modified = false;
    while (msg != null) {
      Msg nextMsg = (msg.nextMsg == sidelineQueue ? null : msg.nextMsg);
      if (mark == null || msg.isFrom(mark)) {
        sidelineQueue = fromOrderedList(sidelineQueue, msg);
        if (clear) {
          msg.when = 0;
          readyQueue = inOrderedList(readyQueue, msg, null);
          pendingCount++;
          modified = true;
        }
      }
      msg = nextMsg;
    }
    if (modified && sleeping) {
      sleeping = false;
      notifyAll();
    }
  }

  /**
   * The list is chosen by when: below zero means sidelined, zero means ready, above zero means
   * timed.
   */
  public synchronized void cancel(Msg msg) {
    if (msg.queue != queue)
      throw new IllegalArgumentException();
    if (msg.nextMsg == null)
      return;
    if (msg.when < 0)
      sidelineQueue = fromOrderedList(sidelineQueue, msg);
    else if (msg.when == 0) {
      readyQueue = fromOrderedList(readyQueue, msg);
      pendingCount--;
    } else
      timedQueue = fromOrderedList(timedQueue, msg);
  }

  synchronized boolean isEnqueued(Msg msg) {
    if (msg.queue != queue)
      throw new IllegalArgumentException();
    if (msg.nextMsg == null)
      return false;
    return true;
  }

  public boolean inDeliveryThread() {
    return (Thread.currentThread() != deliveryThread ? false : true);
  }

  final private static int MAX_CONSECUTIVE_FLUSHES = 32;

  private int consecutiveFlushes;
  protected boolean killed = false;

  /** beginCall is called when a message or a flush is handed to the
   * delivery thread, endCall when that thread comes back for more work.
   * The default action is do nothing. */

  public void beginCall() {}
  public void endCall() {}

  /**
   * Returns the next ready message, or null to end run. While a flush is pending, at most 32 ready
   * messages go out in a row; then flushNeeded is cleared, the lock is released and flushChannels
   * runs outside it. endCall runs on each entry except the first call made by run.
   */
  private Msg nextMessage(Thread thread, boolean
                          seeOtherQueues) throws InterruptedException {

    do {
      synchronized (this) {

        if (killed)                            // end thread.run()
          return null;
        if (!seeOtherQueues)
          endCall();
        while (true) {
          if (killed || (deliveryThread != thread))
            return null;                       /* end thread.run() */
          if (readyQueue != null && consecutiveFlushes < MAX_CONSECUTIVE_FLUSHES) {
            Msg msg = readyQueue;
            readyQueue = fromOrderedList(msg, msg);
            pendingCount--;
            if (flushNeeded)
              consecutiveFlushes++;
            beginCall();
            return msg;
          } else if (flushNeeded) {
            /* Don't sit still while a flush occurs. */
            flushNeeded = false;
            consecutiveFlushes = 0;
            beginCall();
            break;
          }
          if (timedQueue == null) {
            if (stopRequested) {               /* nothing is ready: clean up */
              stopRequested = false;
              deliveryThread = null;
              return null;                     /* end thread.run() */
            }
            sleeping = true;
            wait();
          } else {
            // Waits the time left until the earliest deadline; an enqueue or mainline can end the
            // wait early through notifyAll.
            long timeNow = System.currentTimeMillis();
            moveDueMessages(timeNow);
            if (readyQueue == null && timedQueue != null) {
              sleeping = true;
              PWThread.wait(this, (timedQueue.when - timeNow));
            }
          }
        }
      }
      flushChannels();
      seeOtherQueues = false;
    } while (true);
  }

  /**
   * Runs only on the thread recorded as deliveryThread; refQueue's count rises for this thread's
   * lifetime. Throwables are logged and delivery goes on, unless terminal reports them, which ends
   * the loop.
   */
  public void run() {
    Thread thread = Thread.currentThread();
    TCBMsgQueue refQueue;
    synchronized (this) {
      if (deliveryThread != thread)
        return;
      refQueue = this.refQueue;
    }
    if (refQueue != null)
      refQueue.refCount(true);
    try {
      boolean seeOtherQueues = true;     /* first call uses true */
      do {
        try {
          Msg msg = nextMessage(thread, seeOtherQueues);
          if (msg == null)
            break;
          synchronized (queue) {
            msg.deliver();
          }
        } catch (Throwable t) {
          if (terminal(t))
            break;
          logThrowable(t);
        }
        seeOtherQueues = false;
      } while (true);
    } finally {
      // Resets the state only if no newer thread has taken over, so a restart made meanwhile is
      // not undone.
      if (!killed && deliveryThread == thread) {
        synchronized (this) {
          if (deliveryThread == thread) {
            deliveryThread = null;
            stopRequested = false;
            sleeping = false;
          }
        }
      }
      if (refQueue != null)
        refQueue.refCount(false);
    }
  }

  /**
   * killed makes nextMessage return null at its next check; stop wakes the thread if it sleeps.
   */
  public void destroy() {
    killed = true;
    this.stop();
  }

  public void refCount(boolean increase) {
  }

  public boolean willRunConnection() {
    return true;
  }

  public boolean terminal(Throwable e) {
    return (e instanceof ThreadDeath);
  }

  public void logThrowable(Throwable e) {
    e.printStackTrace(System.err);
  }

  public void channelClosed(Channel channel) {
  }

  /**
   * Wakes a sleeping thread so nextMessage reaches the flush branch and calls flushChannels.
   */
  public synchronized void needsFlush(int argument) {
    flushNeeded = true;
    if (sleeping) {
      sleeping = false;
      notifyAll();
    }
  }

  public void flushChannels() {
  }

  public void startChannel(Channel channel, long handlerKey)
    throws java.io.IOException {
  }

  TCBMsgQueue refQueue;

  private byte[] timeBuffer;
  private long startTime;

  /**
   * Keeps one buffer and one minute start per instance, so consecutive calls only rewrite the
   * seconds digits.
   */
  private synchronized void fmtTime(long when, java.io.PrintStream stream) {
    if (timeBuffer == null)
      timeBuffer = newTimeBuf();
    startTime = fmtTime(when, stream, timeBuffer, startTime);
  }

  /**
   * Bytes 0-4 take hours and minutes, 6-7 seconds and 9-11 milliseconds.
   */
  public static byte[] newTimeBuf() {
    byte[] x = new byte[12];
    x[5] = ':';
    x[8] = '.';
    return x;
  }

  /**
   * The hour and minute text is rebuilt from Date.toString, characters 11-16, only when when
   * leaves [lastTime, lastTime + 60000). Digits fill from the end, skipping the dot: run 5123
   * writes "05.123".
   */
  public static long fmtTime(long when, java.io.PrintStream stream,
                             byte[] bytes, long lastTime) {
    int run;
    if (when >= lastTime + 60000 || when < lastTime) {
      run = (int) (when % 60000);
      lastTime = when - run;
      java.util.Date date = new java.util.Date(lastTime);
      String timeString = date.toString();
      timeString.getBytes(11, 16, bytes, 0);
    } else {
      run = (int) (when - lastTime);
    }
    int index = 12;
    while (--index >= 6) {
      if (index == 8)
        continue;
      bytes[index] = (byte) ('0' + (run % 10));
      run = run / 10;
    }
    stream.write(bytes, 0, 12);
    return lastTime;
  }
}
