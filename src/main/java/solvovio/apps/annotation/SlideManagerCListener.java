/*
 * Receives slide manager set changes, one event per call naming the changed set.
 */
package solvovio.apps.annotation;

public interface SlideManagerCListener extends solvovio.util.EventListener {
  void slideManagerChanged(SlideManagerCEvent ev);
}
