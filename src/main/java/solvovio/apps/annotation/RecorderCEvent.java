package solvovio.apps.annotation;

import solvovio.util.EventObject;

/**
 * This class represents an event on a RecorderC.
 * <p>
 * Each event has a source, which is the RecorderC from which this event
 * originated and an id indicating the type of RecorderC event.
 */
public class RecorderCEvent extends EventObject {
  /**
   * The recording state changed.
   *<p>
   * @see  #getRecorderC
   */
  public static final int RECORDING_SET = 1;
  public static final int PHONING_SET = 2;
  /**
   * Publishing has completed; the error message is null on success.
   */
  public static final int PUBLISHING_COMPLETE = 3;

  /**
   * Listeners switch on these ids, so existing values must not be renumbered.
   */
  public static final int POST_LOGFILEDIR_SET = 6;
  public static final int POST_REC_STATUS_SET = 7;
  public static final int POST_PUBLISHING_STATUS_SET = 8;
  public static final int POST_PHONE_STATUS_SET = 9;
  public static final int POST_PHONE_CCN_SET = 10;
  public static final int POST_PHONE_IGNORELINES_SET = 11;
  public static final int POST_PHONE_ALLOWED_SET = 12;
  public static final int POST_PHONE_RECSTATE_SET = 13;
  public static final int LOG_EMPTY_SET = 14;
  public static final int ALERT_LEVEL_SET = 15;

  private int id;
  private String errorMessage;

  /**
   * Create a new instance of a RecorderC event.
   * <p>
   * @param	source	The RecorderC which generated this event.
   * @param	id	The id of this event.
   */
  RecorderCEvent(RecorderC source, int id) {
    // Constructors are package-private, so only classes in this package create these events.
    super(source);
    this.id = id;
    // The error message is null for every event except a failed PUBLISHING_COMPLETE.
    errorMessage = null;
  }

  /**
   * Create a new instance of a RecorderC event.
   * <p>
   * @param	source	The RecorderC which generated this event.
   * @param	id	The id of this event.
   * @param	errorMessage The error message associated with this event
   */
  RecorderCEvent(RecorderC source, int id, String errorMessage) {
    super(source);
    this.id = id;
    this.errorMessage = errorMessage;
  }
  /**
   * Return the RecorderC which was the source of this event.
   * <p>
   * @return	RecorderC		The RecorderC which generated this event.
   */
  public RecorderC getRecorderC() {
    return (RecorderC) getSource();
  }

  /**
   * Get the id of this event.
   * <p>
   * @return	int		The event id.
   */
  public int getId(){
    return id;
  }

  /**
   * Returns the errorMessage associated with this event, null if none.
   * @return String The errorMessage or null if none.
   */
  public String getErrorMessage(){
    return errorMessage;
  }

  /**
   * The cast requires every listener in the registry to be a RecorderCListener; anything else
   * throws ClassCastException on delivery.
   */
  public void deliver(Object oListener) {
    ((RecorderCListener) oListener).recorderChanged(this);
  }

}
