/*
 * Callback through which listeners receive SlideSetC change events.
 */
package solvovio.apps.annotation;

import solvovio.util.EventListener;

public interface SlideSetCListener extends EventListener {
  void slideSetChanged(SlideSetCEvent evt);
}
