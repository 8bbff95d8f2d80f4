/*
 * MediaChannelCEvent.deliver casts each listener to this type and calls channelChanged.
 */
package solvovio.media;

import solvovio.util.EventListener;

public interface MediaChannelCListener extends EventListener {
  void channelChanged(MediaChannelCEvent e);
}
