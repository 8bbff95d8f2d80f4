package solvovio.apps.annotation;

import solvovio.util.EventListener;

/**
 * This interface defines a call back when
 * an event occurs on a RecorderC.
 * <p>
 * A class wishing to receive RecorderC events
 * can implement this interface and call addRecorderCListener
 * on the RecorderC to register itself.
 * <p>
 * @see RecorderC#addRecorderCListener
 */


public interface RecorderCListener extends EventListener {

  /**
   * Called when an event occurs on the RecorderC.
   * <p>
   * @param	ev		The event that occurred.
   */
  public void recorderChanged(RecorderCEvent ev) ;
}
