package solvovio.parts;

import solvovio.util.EventListener;

/** 
  * A listener for notifications of change to StringC objects.
  * @see solvovio.parts.StringC
  * @see solvovio.parts.StringCEvent
  *
  */
public interface StringCListener extends EventListener {
  /** 
    * Reports a change in a StringC.
    */
  public void stringChanged(StringCEvent event);
}
