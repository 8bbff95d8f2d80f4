package solvovio.capture;

import solvovio.util.EventObject;

public class LCXmitCEvent extends EventObject {

  public static final int START_NO_PLUGIN = 1;

  private int id;

  LCXmitCEvent(LCXmitC source, int id) {
    super(source);
    this.id = id;
  }

  /**
   * Returns the ID constant for this event.
   */
  public int getId() {
    return id;
  }

  public void deliver(Object listener) {
    ((LCXmitCListener) listener).lcXmitCEvent(this);
  }
}
