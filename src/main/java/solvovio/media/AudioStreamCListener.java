/*
 * Listener registered on an AudioStreamC; streamChanged receives each AudioStreamCEvent.
 */
package solvovio.media;

import solvovio.util.EventListener;

public interface AudioStreamCListener extends EventListener {
  void streamChanged(AudioStreamCEvent e);
}
