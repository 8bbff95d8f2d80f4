package solvovio.pod;

/**
 * Action to be performed at some future time on a message queue.
 *
 * @see MsgQueue
 */
public abstract class Msg
{
  long when;
  /**
   * Links maintained by the queue while the message is enqueued.
   */
  Msg prevMsg;            // double-linked list if enqueued
  Msg nextMsg;
  MsgQueue queue;

  /** 
   * Create a message for a MsgQueue. The message is not enqueued,
   * but merely created.
   *
   * @param queue Message queue this message is associated with.
   */
  public Msg(MsgQueue queue)
    {
      if (queue == null)
        throw new IllegalArgumentException();
      this.queue = queue;
    }

  public Msg(TCBMsgQueue queue)
    {
      // Takes the wrapped MsgQueue directly and, unlike the other constructor, does not check for
      // null.
      this.queue = queue.queue;
    }

  /** 
   * Returns the MsgQueue this message belongs to.
   */
  public final MsgQueue msgQueue()
    {
      return queue;
    }

  /**
   * Enqueue the message for immediate execution.
   * enqueueAt schedules it at an absolute time, enqueueAfter after a
   * relative delay.
   */
  public final void enqueue()
    {
      // Passes 0 as an absolute time. enqueueAt uses t as absolute, and enqueueAfter treats dt as
      // relative.
      queue.enqueue(this,0,false);
    }

  public final void enqueueAt(long t)
    {
      queue.enqueue(this,t,false);
    }

  public final void enqueueAfter(long dt)
    {
      queue.enqueue(this,dt,true);
    }

  /**
   * Cancel the message.
   */
  public final void cancel()
    {
      queue.cancel(this);
    }

  /**
   * Determines if the message is in a message queue to be delivered.
   */
  public final boolean isQueued()
    {
      return queue.isMsgQueued(this);
    }

  /**
   * Deliver the message.
   * Derived classes of Msg use the deliver() method to perform
   * what ever action they intend to perform.
   */
  public abstract void deliver() throws Exception;

  /**
   * Determine if the message was sent from the specifed object.
   */
  public boolean isFrom(Object o) { return false; }
}
