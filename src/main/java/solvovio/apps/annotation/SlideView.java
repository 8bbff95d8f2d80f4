/*
 * Contract for a slide display card: binding, prefetching, telepointer drawing and change notices.
 */
package solvovio.apps.annotation;

import java.awt.Component;

public interface SlideView {
  String getType();

  Component getCard();

  void bind(SlideC slide);

  void prefetch(SlideC slide);

  void cancelPrefetch(SlideC slide);
  
  void telepoint(boolean on, int x, int y);

  void slideChanged(int changeType);
}
