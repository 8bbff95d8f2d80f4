/*
 * CaptureEvent.deliver casts each registered listener to this type and calls captureEvent.
 */
package solvovio.capture;

import solvovio.util.EventListener;

public interface CaptureListener extends EventListener {
    void captureEvent(CaptureEvent e);
}
