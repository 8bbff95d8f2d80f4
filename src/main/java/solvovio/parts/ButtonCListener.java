/*
 * ButtonCEvent.deliver casts each listener to this type and calls buttonChanged.
 */
package solvovio.parts;

import solvovio.util.EventListener;

public interface ButtonCListener extends EventListener {
  void buttonChanged(ButtonCEvent e);
}
