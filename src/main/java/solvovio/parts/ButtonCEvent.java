/*
 * Event that names the changed ButtonC property by id; deliver casts a listener to ButtonCListener
 * and calls buttonChanged.
 */
package solvovio.parts;

import solvovio.util.EventObject;

public class ButtonCEvent extends EventObject {
  /** ButtonCEvent id */
  public static final int ENABLED = 1;
  /** ButtonCEvent id */
  public static final int LABEL = 2;
  
  private int id;

  ButtonCEvent(ButtonC button, int id) {
    super(button);
    this.id = id;
  }

  /**
   * Casts the source given to the constructor back to ButtonC.
   */
  public ButtonC getButtonC() {
    return (ButtonC) getSource();
  }

  public int getId() {return id;}

  public void deliver(Object l) {
    ((ButtonCListener) l).buttonChanged(this);
  }
}
