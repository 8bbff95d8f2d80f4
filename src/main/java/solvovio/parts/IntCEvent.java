/*
 * Event that tells listeners whether an IntC's value or its editable flag changed; IntC fires it,
 * and deliver calls IntCListener.intChanged.
 */
package solvovio.parts;

import solvovio.util.EventObject;

public class IntCEvent extends EventObject {
  /** IntCEvent id */
  public static final int VALUE = 1;
  /** IntCEvent id */
  public static final int EDITABLE = 2;
  
  private int id;

  IntCEvent(IntC intC, int id) {
    super(intC);
    this.id = id;
  }

  public IntC getIntC() {
    return (IntC) getSource();
  }

  public int getId() {return id;}

  public void deliver(Object l) {
    ((IntCListener) l).intChanged(this);
  }
}
