package solvovio.pod;

public class WakeupMsg extends Msg {
  public Wakeable target;
  /**
   * Passed through untouched; ChannelMsgQueue puts a Channel here.
   */
  public Object data;

  /** @param queue the message queue that delivers this message.
    * @param target the object woken up by the queue.
    */
  public WakeupMsg(MsgQueue queue, Wakeable target) {
    super(queue);
    this.target = target;
  }

  public WakeupMsg(MsgQueue queue, Wakeable target, Object data) {
    super(queue);
    this.target = target;
    this.data = data;
  }
  
  /** Deliver the message.  Force a call to Wakeable.wakeup.
    */
  @Override
  public void deliver() throws Exception {
    // Exceptions propagate to TCBMsgQueue.run, which logs them unless terminal.
    target.wakeup(this);
  }
}
