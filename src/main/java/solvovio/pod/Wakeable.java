/*
 * Callback that a delivered WakeupMsg runs on its target.
 */
package solvovio.pod;

public interface Wakeable {
  void wakeup(WakeupMsg msg) throws Exception;
}
