package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.parts.PWCheckboxGroup;
import solvovio.parts.PWColorLabel;
import solvovio.parts.PWTextField;
import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

/**
 *  Distributed object that exposes the state of a remote recorder.
 *
 *  RecorderC offers control of several session properties, such as recording, publishing and
 *  teleconferencing status of the recorder, along with providing status information.
 *  Control and status information for several of these properties may be bound to
 *  Solvovio components.
 *
 *  The <code>rpc</code> object is used to send commands to the remote side; it only
 *  exists while the connection is active.
 *  <p>
 *  To observe the <code>RecorderC</code> events, use a <code>RecorderCListener</code>
 */
final public class RecorderC extends DOImplementation implements PublishingListener, IntCListener, StringCListener {

  /**
   * Each value here is a DistObject handed to the remote side through rpcConnect, so changes on
   * either side arrive through the listeners added in the constructor.
   */
  IntC recordingState   = new IntC();
  IntC cyclingState     = new IntC();
  IntC phoningState     = new IntC();
  IntC publishingState  = new IntC();

  StringC logFileDirName = new StringC();
  StringC recordingStatus = new StringC();
  StringC publishingStatus = new StringC();
  StringC phoneStatus = new StringC();
  StringC phoneCCNum = new StringC();
  StringC phoneIgnoreLines = new StringC();

  IntC phoneAllowed = new IntC();
  IntC phoneRecState = new IntC();
  IntC alertLevel = new IntC();
  IntC ownerGuid = new IntC();
  /**
   * Indicates whether the log is empty.
   * <p>
   * @see	#setLogEmpty
   */
  IntC logEmpty = new IntC();

  /**
   * These events carry no per-change data, so one instance per id is built once and reused for
   * every firing. Only PUBLISHING_COMPLETE is created per call, because it carries an error
   * message.
   */
  EventRegistry recorderListeners = new EventRegistry();
  RecorderCEvent recordingSetEvent = new RecorderCEvent(this, RecorderCEvent.RECORDING_SET );
  RecorderCEvent phoningSetEvent = new RecorderCEvent(this, RecorderCEvent.PHONING_SET );
  RecorderCEvent postLogFileDirSetEvent = new RecorderCEvent(this, RecorderCEvent.POST_LOGFILEDIR_SET );
  RecorderCEvent postRecStatusEvent = new RecorderCEvent(this, RecorderCEvent.POST_REC_STATUS_SET);
  RecorderCEvent postPublishingStatusEvent = new RecorderCEvent(this, RecorderCEvent.POST_PUBLISHING_STATUS_SET);
  RecorderCEvent postPhoneStatusEvent = new RecorderCEvent(this, RecorderCEvent.POST_PHONE_STATUS_SET);
  RecorderCEvent postPhoneCCNEvent = new RecorderCEvent(this, RecorderCEvent.POST_PHONE_CCN_SET);
  RecorderCEvent postPhoneIgnoreLinesEvent = new RecorderCEvent(this, RecorderCEvent.POST_PHONE_IGNORELINES_SET);
  RecorderCEvent postPhoneAllowedEvent = new RecorderCEvent(this, RecorderCEvent.POST_PHONE_ALLOWED_SET);
  RecorderCEvent postPhoneRecStateEvent = new RecorderCEvent(this, RecorderCEvent.POST_PHONE_RECSTATE_SET);
  RecorderCEvent logEmptyEvent = new RecorderCEvent(this, RecorderCEvent.LOG_EMPTY_SET);
  RecorderCEvent alertLevelEvent = new RecorderCEvent(this, RecorderCEvent.ALERT_LEVEL_SET);


  RecorderProxy rpc;

  /**
   * intChanged raises events only for recording, phoning, phoneAllowed, phoneRecState, alertLevel
   * and logEmpty. Changes to publishingState and ownerGuid are heard but fire nothing, and
   * cyclingState is not listened to.
   */
  RecorderC() {
    recordingState.addIntCListener(this);
    phoningState.addIntCListener(this);
    publishingState.addIntCListener(this);
    logEmpty.addIntCListener(this);

    logFileDirName.addStringCListener(this);
    recordingStatus.addStringCListener(this);
    publishingStatus.addStringCListener(this);
    phoneStatus.addStringCListener(this);
    phoneCCNum.addStringCListener(this);
    phoneIgnoreLines.addStringCListener(this);

    phoneAllowed.addIntCListener(this);
    phoneRecState.addIntCListener(this);
    alertLevel.addIntCListener(this);

    ownerGuid.addIntCListener(this);
  }

  /**
   * Detaches every listener added in the constructor, mirroring it one for one.
   */
  protected void finalize() {
    recordingState.removeIntCListener(this);
    phoningState.removeIntCListener(this);
    publishingState.removeIntCListener(this);
    logEmpty.removeIntCListener(this);

    logFileDirName.removeStringCListener(this);
    recordingStatus.removeStringCListener(this);
    publishingStatus.removeStringCListener(this);
    phoneStatus.removeStringCListener(this);
    phoneCCNum.removeStringCListener(this);
    phoneIgnoreLines.removeStringCListener(this);

    phoneAllowed.removeIntCListener(this);
    phoneRecState.removeIntCListener(this);
    alertLevel.removeIntCListener(this);

    ownerGuid.removeIntCListener(this);
  }

  public void cPublishComplete(boolean success) {
    // Success gives a null error message. On failure, the current publishing status text becomes
    // the message.
    fireEvent(new RecorderCEvent(this, RecorderCEvent.PUBLISHING_COMPLETE, success ? null : publishingStatus.getValue()));
  }

  public void addRecorderCListener(RecorderCListener listener){
    recorderListeners.addListener(listener);
  }

  public void removeRecorderCListener(RecorderCListener listener){
    recorderListeners.removeListener(listener);
  }

  private void fireEvent(RecorderCEvent ev) {
    recorderListeners.fire(ev);
  }

  protected void rpcStart(Channel chan) throws IOException {
    // A new proxy is made for each connection, and rpcEnd drops it. The command methods depend on
    // this field being non-null.
    rpc = new RecorderProxy(this, chan);
  }

  /**
   * The remote keys do not all match the field names ("publishStatus" maps to publishingStatus,
   * and "phoneCCNumStr" maps to phoneCCNum). Unknown keys get null, and a null key throws
   * NullPointerException.
   */
  protected DistObject rpcConnect(String key, Proxy partner) {
    if (key.equals("recording"))
      return recordingState;
    else if (key.equals("cycling"))
      return cyclingState;
    else if (key.equals("phoning"))
      return phoningState;
    else if (key.equals("phoneAllowed"))
      return phoneAllowed;
    else if (key.equals("phoneRecState"))
      return phoneRecState;
    else if (key.equals("alertLevel"))
      return alertLevel;
    else if (key.equals("ownerGuid"))
      return ownerGuid;
    else if (key.equals("publishing"))
      return publishingState;
    else if (key.equals("logEmpty"))
      return logEmpty;
    else if (key.equals("logFileDirName"))
      return logFileDirName;
    else if (key.equals("recordingStatus"))
      return recordingStatus;
    else if (key.equals("publishStatus"))
      return publishingStatus;
    else if (key.equals("phoneStatus"))
      return phoneStatus;
    else if (key.equals("phoneCCNumStr"))
      return phoneCCNum;
    else if (key.equals("phoneIgnoreLines"))
      return phoneIgnoreLines;
    else
      return null;
  }

  protected void rpcEnd(Proxy client) {
    rpc = null;
  }

  /**
   * Sources are matched by identity against the fields, so only these exact objects raise events.
   */
  public void intChanged(IntCEvent ev){
    IntC intc = ev.getIntC();

    if (intc == recordingState) {
      fireEvent(recordingSetEvent);
    }

    else if ( intc == phoningState ) {
      fireEvent(phoningSetEvent);
    }

    else if ( intc == phoneAllowed ) {
      fireEvent(postPhoneAllowedEvent);
    }

    else if ( intc == phoneRecState ) {
      fireEvent(postPhoneRecStateEvent);
    }

    else if ( intc == alertLevel ) {
      fireEvent(alertLevelEvent);
    }

    else if ( intc == logEmpty ) {
      fireEvent(logEmptyEvent);
    }


  }

  /**
   * Each branch returns after firing, so a change raises at most one event.
   */
  public void stringChanged(StringCEvent ev){
    StringC strC = ev.getStringC();

    if ( strC == logFileDirName ) {
      fireEvent(postLogFileDirSetEvent);
      return;
    }

    if ( strC == recordingStatus ) {
      fireEvent(postRecStatusEvent);
      return;
    }

    if (strC == publishingStatus) {
      fireEvent(postPublishingStatusEvent);
      return;
    }

    if (strC == phoneStatus) {
      fireEvent(postPhoneStatusEvent);
      return;
    }

    if (strC == phoneCCNum) {
      fireEvent(postPhoneCCNEvent);
      return;
    }

    if (strC == phoneIgnoreLines) {
      fireEvent(postPhoneIgnoreLinesEvent);
      return;
    }
  }

  /**
   * Get the directory name of the log.
   * @return String	the directory name of the log.
   */
  public String getLogFileDirName() {
    return logFileDirName.getValue();
  }

  /**
   * Bind the log directory name to a <code>PWTextField</code>
   *
   * @param field  A PWTextField to be bound to the log directory name
   */
  public void bindLogFileDirName(PWTextField field) {
    field.bind(logFileDirName);
  }

  //
  // *****    Use the following to query whether or not you can send command methods            ****
  // *****    rpc must exist for the command methods to work.                                           ****
  //
  /**
   * Get the enabled status for this <code>RecorderC</code>
   * @return true  if you can reference the <code>rpc</code> (make rpc calls).
   */
  public boolean isEnabled() {
    if (rpc == null) {
	return false;
    }
    return true;
  }

  //
  // *****    Use the following to start and stop a recording.                              ****
  //

  /**
   * Returns <code>true</code> if the recording flag is set.
   *
   * @return true  if recording.
   */
  public boolean isRecording() {
    return recordingState.getBoolean();
  }

  /**
   * Start a recording.
   */
  public void startRecording() {
    // The value is written only when it actually changes, so no redundant change event or remote
    // update is produced. The same pattern is used by every start/stop and enable/disable pair
    // below.
    if (!isRecording()) {
      recordingState.setValue(1L);
    }
  }

  /**
   * Stop a recording.
   */
  public void stopRecording() {
    if (isRecording()) {
      recordingState.setValue(0L);
    }
  }

  //
  // *****    Use the following to enable and disable teleconferencing during a recording    ****
  //
  public boolean isPhoningEnabled() {
    return phoneAllowed.getBoolean();
  }

   /**
   * Enable teleconferencing.
   */

  public void enablePhoning() {
    if (!isPhoningEnabled()) {
      phoneAllowed.setValue(1L);
    }
  }

   /**
    * Disable teleconferencing.
    */
  public void disablePhoning() {
    if (isPhoningEnabled()) {
      phoneAllowed.setValue(0L);
    }
  }

   /**
   * Returns <code>true</code> if the phoning flag is set.
   *
   * @return true if phoning
   */

  public boolean isPhoning() {
    return phoningState.getBoolean();
  }

  /**
   * Sets the phoning flag.<p>
   */
  public void startPhoning() {
    if (!isPhoning()) {
      phoningState.setValue(1L);
    }
  }

  /**
   * Clears the phoning flag.
   */
  public void stopPhoning() {
    if (isPhoning()) {
      phoningState.setValue(0L);
    }
  }

  //
  // ******  Use the following to query the cycling state of the recorder.   ********
  //
  /**
   * Returns <code>true</code> if the cycling flag is set.
   *
   * @return true if cycling.  Otherwise false.
   */
  boolean nowCycling() {
    return cyclingState.getBoolean();
  }

   //
  // ****** Use the following to query & set aspects of teleconferencing  during a recording  *****
  //

   /**
   * Returns true if the teleconference is to be recorded, and false if not.
   * <p>
   *
   * @return true if the teleconference is being recorded
   */
  public boolean canRecordTeleConf() {
    return phoneRecState.getBoolean();
  }

   /**
   * Enables recording of the teleconference.
   * <p>
   */
  public void enableRecordTeleConf() {
    if (!canRecordTeleConf()) {
      phoneRecState.setValue(1L);
    }
  }

  /**
   * Disables recording of the teleconference.
   * <p>
   */
  public void disableRecordTeleConf() {
    if (canRecordTeleConf()) {
      phoneRecState.setValue(0L);
    }
  }

  /**
   * Creates a radio button group for the Record/Don't Record teleconference state.
   * <p>
   *
   * @param	map	  Layout map from which you construct the radiobutton group
   *
   * @param     names	  Keys of the radio buttons in the layout map.
   *
   * @param     ids	  Values in the <code>IntC</code> that the radio buttons
   *			  select.
   *
   * @exception LayoutException  Unable to find the proper objects in your layout map.
   */

  public PWCheckboxGroup makeRecordTeleConfRadioGroup(LayoutMap map, String[] names, int[] ids) throws LayoutException {
    // The buttons write the ids into phoneRecState, which is shared with the remote side, so a
    // selection updates the remote record setting.
    return LayoutFactory.createCheckboxGroup(map, names, ids, phoneRecState);
  }


  /**
   * Returns the recording status.
   * <p>
   * @return	String	the current recording status.
   */
  public String getRecordingStatus() {
    return recordingStatus.getValue();
  }
  /**
   * Sets the recording status for the object.
   * <p>
   * @param	str	New recording status to be assigned to this object.
   */
  public void setRecordingStatus(String str) {
    recordingStatus.setValue(str);
  }
  /**
   * Bind a Solvovio label to the recording status.
   *
   * @param     map   Layout map containing the label
   *
   * @param     key   String key to the label in your layout map that you wish to bind to the <code>recordingStatus</code> value.
   *
   * @return    PWColorLabel  A Solvovio label that is bound to the current recording status.
   *
   * @exception LayoutException  Unable to find the proper objects to bind your desired Solvovio label
   *                             to the recording status.
   */
  public PWColorLabel makeRecordingStatusLabel(LayoutMap map, String key) throws LayoutException {
    return LayoutFactory.createStringColorLabel(map, key, recordingStatus);
  }

  /**
   * Get the publishing status.
   * <p>
   * @return	String	the current publishing status.
   */
  public String getPublishingStatus() {
    return publishingStatus.getValue();
  }
  /**
   * Set the publishing status.
   * <p>
   * @param	str	New publishing status
   */
  public void setPublishingStatus(String str) {
    publishingStatus.setValue(str);
  }
  /**
   * Bind a Solvovio label to the publishing status.
   *
   * @param     map   Layout map containing the label
   *
   * @param     key   String key to the label in your layout map that you wish to bind to the <code>publishingStatus</code> value.
   *
   * @return    PWColorLabel  A Solvovio label that is bound to the current publishing status.
   *
   * @exception LayoutException  Unable to find the proper objects to bind your desired Solvovio label
   *                             to the publishing status.
   */
  public PWColorLabel makePublishingStatusLabel(LayoutMap map, String key) throws LayoutException {
    return LayoutFactory.createStringColorLabel(map, key, publishingStatus);
  }

  /**
   * Returns the status of the teleconferencing call.
   *
   * @return	String	status of the teleconferencing call
   */
  public String getPhoneStatus() {
    return phoneStatus.getValue();
  }

  /**
   * Set the status of the teleconferencing call.
   *
   * @param	str	teleconferencing status.
   */
  public void setPhoneStatus(String str) {
    phoneStatus.setValue(str);
  }

  /**
   * Bind a Solvovio label to the teleconferencing status.
   *
   * @param     map   Layout map containing the label
   *
   * @param     key   String key to the label in your layout map that you wish to bind to the <code>phoneStatus</code> value.
   *
   * @return    PWColorLabel  A Solvovio label that is bound to the current teleconferencing status.
   *
   * @exception LayoutException  Unable to find the proper objects to bind your desired Solvovio label
   *                             to the teleconferencing status.
   */


  public PWColorLabel makePhoneStatusLabel(LayoutMap map, String key) throws LayoutException {
    return LayoutFactory.createStringColorLabel(map, key, phoneStatus);
  }

  /**
   * Get the teleconference phone number.
   *
   * @return  String    The teleconference phone number.
   */


  public String getPhoneCCNum() {
    return phoneCCNum.getValue();
  }

  /**
   * Set the teleconference phone number.
   *
   * @param str  String which is set as the teleconference phone number.
   */

  public void setPhoneCCNum(String str) {
    phoneCCNum.setValue(str);
  }

  /**
   * Bind a <code>PWTextField</code> to the
   * teleconference phone number.
   *
   * @param field  text field that you want bound to the phone number
   */

  public void bindPhoneCCNum(PWTextField field) {
    field.bind(phoneCCNum);
  }

//
// ****  Use the following to test if the recorder  is publishing *******************
//

   /**
    * Use this method to see if publishing is in progress.
    *
    * @return boolean	returns <code>true</code> if the publishing flag is set
    *			and <code>false</code> if it is not.
    */


 public boolean isPublishing() {
    return publishingState.getBoolean();
  }

  //
  // ***** Use the following to publish the log
  //
 /**
  * Send a publish request to the remote side.  Requires an active connection.
  * Completion is reported through a <code>PUBLISHING_COMPLETE</code> event.
  */
 public void publish(boolean async, boolean toggleNew, boolean isSendContBit, boolean isNewLog) {
  // There is no null check here. Call isEnabled first, since with no connection rpc is null and
  // this throws NullPointerException.
  rpc.sPublish(async, toggleNew, isSendContBit, isNewLog);
 }

 /**
  * Returns <code>true</code> if the log is flagged as empty.
  * <p>
  * @return	boolean	whether the log is empty or not.
  * @see	#setLogEmpty
  */
 public boolean isLogEmpty() {
   return logEmpty.getBoolean();
 }
 /**
  * Set the empty/not empty flag for the log.
  * <p>
  * @param	flag boolean which determines if the log should be flagged
  *			as empty or not empty.  <code>true</code> sets the empty
  *			flag.  <code>false</code> triggers setting it to not empty.
  */
 public void setLogEmpty(boolean flag) {
    logEmpty.setBoolean(flag);
  }

 /**
  * Ask the remote side to clear the log, if connected.
  */
 public void clearLog() {
   // With no connection this silently does nothing.
   if (rpc != null) rpc.sClearLog();
 }

 /**
  * Set the silence alert level, if connected.
  * <p>
  * @param seconds new alert level, in seconds.
  */
 public void setSilenceAlert(int seconds) {
   // With no connection this silently does nothing, and the alertLevel value is left unchanged.
   if (rpc != null) rpc.sSetSilenceAlert(seconds);
 }
}
