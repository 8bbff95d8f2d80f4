/*
 * ClientEvent.deliver casts each registered listener to this type and calls clientChanged.
 */
package solvovio.media;

import solvovio.util.EventListener;

public interface ClientListener extends EventListener {
  void clientChanged(ClientEvent e);
}
