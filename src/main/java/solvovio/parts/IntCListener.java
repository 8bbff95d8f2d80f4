/*
 * IntCEvent.deliver casts each listener to this type and calls intChanged.
 */
package solvovio.parts;

import solvovio.util.EventListener;

public interface IntCListener extends EventListener {
  void intChanged(IntCEvent e);
}
