/*
 * ArrayCEvent.deliver casts each listener to this type and calls arrayChanged.
 */
package solvovio.parts;

import solvovio.util.EventListener;

public interface ArrayCListener extends EventListener {
  void arrayChanged(ArrayCEvent e);
}
