/*
 * Builds the recording control panel from a named layout resource and keeps its buttons, links and
 * dialogs in step with a shared recorder model. Clicks arrive in action, which records directly or
 * opens a confirmation, erase or publish dialog; the first two are handed WakeupMsg objects, and
 * their answer comes back through wakeup, which makes the recorder call and refreshes the
 * controls. Recorder events arrive in recorderChanged and publish-dialog events in update. Most
 * paths end in updateButtons, which recomputes every control's enabled state from the recorder and
 * from which dialogs are open. action, keyDown and update hold the message queue's lock while they
 * touch the recorder.
 */
package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Window;
import java.util.Observable;
import java.util.Observer;

import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.LinkButton;
import solvovio.awt.PWDialog;
import solvovio.parts.IntC;
import solvovio.parts.PWColorLabel;
import solvovio.parts.PWTextField;
import solvovio.pod.MsgQueue;
import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;
import solvovio.util.ResourceManager;

public class SlideRecordPanel
  extends Panel
  implements Wakeable, RecorderCListener, Observer, DialogStateSource
{
  /**
   * Static, so one stamp is shared by every panel in the JVM; -1 until syncTime first runs, and
   * compared with syncValue in recorderChanged.
   */
  static long lastSyncTime = -1;

  /**
   * True only when the layout has a "phoney" slot and the recorder allows phoning; decides whether
   * any phone controls are built.
   */
  private boolean phoneEnabled = false;
  /**
   * Set when the layout name starts with "full": "fullPanel" gives indexOf 0 and true, "panelfull"
   * gives 5 and false. Only then are the erase, post-production and view controls built.
   */
  private boolean fullLayout = false;

  static final String STATE_ON = "on";
  static final String STATE_OFF = "off";
  /**
   * Index 0 is the off image state and index 1 the on state; setImages later picks one of these
   * names.
   */
  static final String STATE_IMAGES[] =  {STATE_OFF, STATE_ON };

  /**
   * Used both as the queue that every WakeupMsg posts to and as the lock around recorder access.
   */
  private MsgQueue msgQueue;
  /**
   * Fires once, 2000 ms after construction, and is nulled when handled.
   */
  private WakeupMsg startupWakeup;

  private RecorderC recorder;
  /**
   * The recorder's ownerGuid control, used here as a timestamp holder by syncTime and checked in
   * recorderChanged.
   */
  private IntC syncValue;

  /**
   * Any of these component fields stays null when the layout does not build it; enableComponent
   * skips nulls.
   */
  private IButton startButton;
  private IButton stopButton;
  private IButton phoneButton;
  private Component eraseButton;
  private Component postProdButton;
  private Checkbox realAudioCheck;
  private Checkbox netShowCheck;
  private Checkbox noOpCheck;
  private Checkbox pdfCheck;
  private Component viewCurrentLink;
  private Component viewPublishedLink;
  private PWColorLabel phoneStatusLabel;
  private Component playFirstLink;
  private Component playLastLink;
  private Component okPublishButton;
  private Component cancelPublishButton;

  private PWTextField phoneCCNumField;
  private Component phoneNumLabel;
  private Component doPhoneRadio, dontPhoneRadio;
  /**
   * Container using CardLayout with "show" and "hide" cards; present only when the layout defines
   * "phoneCard".
   */
  private Container phoneCard;

  /**
   * Each dialog field is non-null only while that dialog is open; dialogShowing reads three of
   * them.
   */
  private ConfirmationDialog confirmationDialog;
  private ResourceManager confirmationRM;
  /**
   * Shared cancel message for both uses of the confirmation dialog, the erase warning and the
   * slide-show warning.
   */
  private WakeupMsg confirmCancelMsg;

  private ConfirmEraseRecordDialog eraseRecordDialog;
  private ResourceManager eraseRecordRM;

  private ConfirmTelephonyAlertDialog telephonyAlertDialog;
  private ResourceManager telephonyAlertRM;

  /**
   * The three answers of the erase-record dialog: start keeping the log, clear then start, or
   * cancel.
   */
  private WakeupMsg eraseConfirmMsg;
  private WakeupMsg eraseClearMsg;
  private WakeupMsg eraseCancelMsg;

  /**
   * Answers of the telephony alert dialog, mapped in wakeup to silence alert values 60, 300, 0 and
   * -1.
   */
  private WakeupMsg silence60Msg;
  private WakeupMsg silence300Msg;
  private WakeupMsg silence0Msg;
  private WakeupMsg silenceOffMsg;

  /**
   * Non-null only while the publish dialog is open; the publish checkboxes and buttons belong to
   * the current instance.
   */
  private PWDialog publishDialog;
  private ResourceManager publishRM;

  private WakeupMsg clearLogMsg;
  private WakeupMsg startRecordMsg;

  private AuditoriumApplet applet;
  private SlideClientContext context;

  /**
   * Set when OK is pressed in the publish dialog and cleared on PUBLISHING_COMPLETE; together with
   * recorder.isPublishing it freezes the publish choices.
   */
  private boolean publishing = false;

  public SlideRecordPanel (AuditoriumApplet applet,
                           SlideClientContext context,
                           ResourceManager rm,
                           String layoutName,
                           RecorderC recorderModel,
                           MsgQueue msgQueue)
  {
    this.applet = applet;
    this.context = context;
    recorder = recorderModel;
    // Registers for recorder events before the layout is built, so recorderChanged may run on this
    // panel from then on.
    recorder.addRecorderCListener(this);
    syncValue = recorder.ownerGuid;
    this.msgQueue = msgQueue;

    confirmationRM = rm.getRM("confirmation");
    eraseRecordRM = rm.getRM("confirmEraseRecord");
    telephonyAlertRM = rm.getRM("confirmTelephonyAlert");
    publishRM = rm.getRM("publishDialog");

    // indexOf must be 0, so "full" only counts as a prefix.
    fullLayout = (layoutName.indexOf("full") == 0);

    try {
      LayoutMap layoutMap = new LayoutMap(rm, layoutName);

      // Both conditions are needed: a layout slot to put the controls in and a recorder that
      // allows phoning.
      if (layoutMap.has("phoney") && recorderModel.isPhoningEnabled())
        phoneEnabled = true;


      startButton = LayoutFactory.createAppletChoiceButton
        (layoutMap, "startRecord", STATE_IMAGES, applet);
      stopButton = LayoutFactory.createAppletButton
        (layoutMap, "stopRecord", applet);
      // The recorder builds and owns the status label and places it in the "recordStatus" slot.
      recorderModel.makeRecordingStatusLabel
        (layoutMap, "recordStatus");

      if (phoneEnabled) {

        phoneButton = LayoutFactory.createAppletChoiceButton
          (layoutMap, "startPhone", STATE_IMAGES, applet);

        // The ids and values are index-aligned: "dontPhone" maps to 0 and "doPhone" to 1.
        String buttonIds[] = { "dontPhone", "doPhone" };
        int buttonValues[] = { 0, 1 };
        recorderModel.makeRecordTeleConfRadioGroup
          (layoutMap, buttonIds, buttonValues);

        dontPhoneRadio = layoutMap.get("dontPhone");
        doPhoneRadio = layoutMap.get("doPhone");
        phoneStatusLabel = recorderModel.makePhoneStatusLabel(layoutMap,
                                                              "phoneStatus");
        phoneCCNumField =
          ComponentFactory.createTextField(layoutMap, "phoneCCNum");

        playFirstLink = createLinkButton(layoutMap, "playFirstSecs");
        playLastLink = createLinkButton(layoutMap, "playLastSecs");
        if (layoutMap.has("phoneCard"))
          phoneCard = (Container) layoutMap.get("phoneCard");
      }
      else {
        // Without phoning, the "phoney" slot is set to null instead of being filled with phone
        // controls.
        if (layoutMap.has("phoney"))
          layoutMap.put("phoney", null);
      }

      if (fullLayout) {

        eraseButton =
          LayoutFactory.createAppletButton(layoutMap, "eraseRecord", applet);
        postProdButton =
          LayoutFactory.createAppletButton(layoutMap, "postProd", applet);

        viewCurrentLink = createLinkButton(layoutMap, "viewCurRec");
        viewPublishedLink = createLinkButton(layoutMap, "viewPubRec");

        // Only the exact parameter value "false" hides the published list; a missing parameter
        // gives null, which does not equal "false", so the list stays visible.
        if ("false".equals(applet.getParameter("showPubRecs")))
          layoutMap.get("publishedRecs").hide();
      }

      setLayout(new BorderLayout());
      add("Center", layoutMap.getRoot());
    }
    catch (LayoutException ex) {
      System.err.println("SlideRecordPanel: " + ex.getMessage());
      // Turns the checked LayoutException into an unchecked exception so callers of the
      // constructor need not catch it; the message is also printed to stderr.
      throw new IllegalArgumentException(ex.getMessage());
    }

    // Each message is its own instance because wakeup tells them apart by identity.
    confirmCancelMsg = new WakeupMsg(msgQueue, this);

    clearLogMsg = new WakeupMsg(msgQueue, this);
    startRecordMsg = new WakeupMsg(msgQueue, this);

    eraseConfirmMsg = new WakeupMsg(msgQueue, this);
    eraseClearMsg = new WakeupMsg(msgQueue, this);
    eraseCancelMsg = new WakeupMsg(msgQueue, this);

    silence60Msg = new WakeupMsg(msgQueue, this);
    silence300Msg = new WakeupMsg(msgQueue, this);
    silence0Msg = new WakeupMsg(msgQueue, this);
    silenceOffMsg = new WakeupMsg(msgQueue, this);

    // Sets the initial enabled states now that startButton and the other controls exist.
    updateButtons();

    startupWakeup = new WakeupMsg(msgQueue, this);
    // After the 2000 ms delay, wakeup binds the phone number field to the recorder.
    startupWakeup.enqueueAfter(2000);
  }

  protected void finalize()
  {
    if (recorder != null)
      recorder.removeRecorderCListener(this);
  }

  /**
   * hidden is true while a confirmation, erase or publish dialog is open and disables nearly every
   * control; movableChoices is false while publishing. Example: recording, no dialog, not
   * publishing gives start off, stop on, and erase and post-production off.
   */
  void updateButtons() {
    boolean off = !recorder.isRecording();
    recorder.nowCycling();

    boolean hidden = dialogShowing();
    // The phone button needs a non-empty number as well as teleconference permission.
    boolean phoneNumExists = !"".equals(recorder.getPhoneCCNum());
    boolean canRecordTeleConf = recorder.canRecordTeleConf();
    boolean logEmpty = recorder.isLogEmpty();
    boolean movableChoices = !recorder.isPublishing() && !publishing;

    startButton.setImages (off ? STATE_OFF : STATE_ON);

    enableComponent(startButton, !hidden && movableChoices && off);
    enableComponent(stopButton,  !hidden && !off);

    // Erase and post-production also need a stopped recorder and a non-empty log.
    enableComponent(eraseButton, !hidden && movableChoices && off && !logEmpty);
    enableComponent(postProdButton, !hidden && movableChoices && off &&
                    !logEmpty);

    // Viewing the current recording ignores publishing but needs a stopped recorder and a
    // non-empty log.
    enableComponent(viewCurrentLink, !hidden && off && !logEmpty);
    enableComponent(viewPublishedLink, !hidden && movableChoices);

    enableComponent(playFirstLink, !hidden);
    enableComponent(playLastLink, !hidden);

    enableComponent(doPhoneRadio, !hidden);
    enableComponent(dontPhoneRadio, !hidden);
    enableComponent(phoneCCNumField,  !hidden && canRecordTeleConf);

    if (phoneButton != null) {
      phoneButton.setImages (recorder.isPhoning() ? STATE_ON : STATE_OFF);

      enableComponent(phoneButton, !hidden && phoneNumExists && canRecordTeleConf);
    }

    if (phoneCard != null) {
      // The phone card shows its "show" card only while the recorder can record teleconferences.
      showCard(phoneCard, (canRecordTeleConf ? "show" : "hide"));
    }

    // The phone button is passed to setGangee only when not already phoning, a number exists and
    // teleconference recording is allowed; otherwise null is passed.
    IButton phoneChild = (recorder.isPhoning() || !phoneNumExists ||
                          !canRecordTeleConf ? null : phoneButton);
    startButton.setGangee(phoneChild);

    // The publish checkboxes exist only while the publish dialog is open, so they are read only
    // inside this check.
    if (publishDialog != null) {
      // At least one box must be ticked for OK to enable; noOp is ticked when the dialog is built,
      // so OK starts enabled.
      boolean choiceMade = (realAudioCheck.getState() ||
                            netShowCheck.getState() ||
                            noOpCheck.getState());
      enableComponent(realAudioCheck,  movableChoices);
      enableComponent(netShowCheck,  movableChoices);
      enableComponent(noOpCheck, movableChoices);

      enableComponent(okPublishButton, movableChoices && choiceMade);
      enableComponent(cancelPublishButton, movableChoices);
    }
  }

  /**
   * Tolerates null because several components exist only in some layouts.
   */
  private void enableComponent (Component c, boolean state) {
    if (c != null)
      c.enable(state);
  }

  /**
   * The container's layout must be a CardLayout, or the cast throws ClassCastException.
   */
  private void showCard(Container c, String name) {
    CardLayout layout = (CardLayout) c.getLayout();
    layout.show(c, name);
  }

  /**
   * Keys typed into the phone number field trigger a refresh because the phone button depends on
   * whether a number exists; every key then goes to the superclass.
   */
  public boolean keyDown(Event evt, int key) {
    if (evt.target == phoneCCNumField) {
      synchronized (msgQueue) {
        updateButtons();
      }
    }
    return super.keyDown(evt, key);
  }

  /**
   * Context may be null, in which case no UI update is requested.
   */
  private void requestUIUpdate() {
    if (context != null)
      context.requestUIUpdate();
  }

  /**
   * Dispatches on the event target's identity and returns true for the five handled buttons;
   * anything else goes to the superclass.
   */
  public boolean action(Event event, Object what) {

    if (event.target == eraseButton) {
      synchronized(msgQueue) {
        // The answer returns through wakeup as clearLogMsg or confirmCancelMsg.
        confirmationDialog =
          new ConfirmationDialog(this,
                                 confirmationRM,
                                 "Erase Current Recording",
                                 "Are you sure you want to erase the current recording?",
                                 clearLogMsg, confirmCancelMsg);
        requestUIUpdate();
      }
      return true;
    }
    else if (event.target == postProdButton) {
      synchronized(msgQueue) {
        showPublishDialog();
      }
      return true;
    }
    else if (event.target == startButton) {
      synchronized(msgQueue) {
        // Start acts only when not recording. With the slide show cycling a warning dialog is
        // shown; otherwise with a non-empty log the three-way erase dialog is shown; only with an
        // empty log does recording start at once.
        if (!recorder.isRecording()) {
          if (recorder.nowCycling()) {
            confirmationDialog =
              new ConfirmationDialog(this,
                                     confirmationRM,
                                     "Start Recording",
                                     "You are about to record while running an automatic\nslide show, which can generate a very large recording.\nProceed?",
                                     startRecordMsg, confirmCancelMsg);
            requestUIUpdate();
          }
          else if (!recorder.isLogEmpty()) {
            eraseRecordDialog =
              new ConfirmEraseRecordDialog(this, eraseRecordRM,
                                           eraseConfirmMsg,
                                           eraseClearMsg, eraseCancelMsg);
            requestUIUpdate();
          }
          else
            recorder.startRecording();
        }
        updateButtons();
      }
      return true;
    }
    else if (event.target == stopButton) {
      synchronized(msgQueue) {
        recorder.stopRecording();
      }
      return true;
    }
    else if (event.target == phoneButton) {
      synchronized(msgQueue) {
        // Toggles phoning on or off from the recorder's current state.
        if (recorder.isPhoning())
          recorder.stopPhoning();
        else
          recorder.startPhoning();
        updateButtons();
      }
      return true;
    }

    return super.action(event, what);
  }

  /**
   * Builds a new publish dialog on each call, sized from the "width" and "height" resources with
   * defaults 360 by 240.
   */
  private void showPublishDialog() {
    publishDialog = new PWDialog(this, publishRM.getString("title"));

    int pwidth = publishRM.getInt("width", 360);
    int pheight = publishRM.getInt("height", 240);

    try {
      LayoutMap layoutMap =
        new LayoutMap(publishRM, "layout");

      realAudioCheck = ComponentFactory.createAwtCheckbox(layoutMap,
                                                          "postRealAudio");
      netShowCheck = ComponentFactory.createAwtCheckbox(layoutMap,
                                                        "postNetShow");
      // The "postPDF" slot is set to null, so no PDF checkbox is built.
      layoutMap.put("postPDF", null);
      noOpCheck = ComponentFactory.createAwtCheckbox(layoutMap,
                                                     "postNoOp");
      noOpCheck.setState(true);

      okPublishButton = LayoutFactory.createAppletButton(layoutMap,
                                                         "okPublish",
                                                         applet);
      cancelPublishButton = LayoutFactory.createAppletButton(layoutMap,
                                                             "cancelPublish",
                                                             applet);

      recorder.makePublishingStatusLabel(layoutMap, "publishingStatus");

      publishDialog.setLayout(new BorderLayout());
      publishDialog.add("Center", layoutMap.getRoot());
    }
    catch (LayoutException e) {
      // A layout failure is only printed; the dialog is still sized and shown.
      e.printStackTrace();
    }

    // addNotify creates the peer so insets() reports the real frame borders; they are added so the
    // content area gets the full configured size.
    publishDialog.addNotify();
    Insets insets = publishDialog.insets();

    publishDialog.resize(pwidth + insets.left + insets.right,
                         pheight + insets.top + insets.bottom);
    publishDialog.validate();
    // Routes the dialog's window and action events to update.
    publishDialog.observer = this;
    publishDialog.show();

    updateButtons();
  }

  public void update (Observable obs, Object message) {
    // The message must be an AWT Event, or the cast throws ClassCastException.
    Event evt = (Event) message;

    switch (evt.id) {

    // Hides any closing window; if it is the publish dialog it is also disposed and cleared so
    // dialogShowing turns false.
    case Event.WINDOW_DESTROY:
      if (evt.target instanceof Window)
        ((Window) evt.target).hide();
      if (evt.target == publishDialog) {
        publishDialog.dispose();
        publishDialog = null;
      }
      synchronized (msgQueue) {
        updateButtons();
      }
      break;

    case Event.ACTION_EVENT:
      synchronized (msgQueue) {

        if (evt.target == okPublishButton) {
          // The flags are passed in checkbox order with false last; the dialog stays open until
          // PUBLISHING_COMPLETE disposes it in recorderChanged.
          recorder.publish(realAudioCheck.getState(),
                           netShowCheck.getState() ,
                           noOpCheck.getState(),
                           false);
          publishing = true;
        }
        else if (evt.target == cancelPublishButton) {
          publishDialog.dispose();
          publishDialog = null;
        }
        updateButtons();
      }
    }
  }

  /**
   * Builds a LinkButton from the layout key's own resources, puts it in that layout slot and
   * returns it so its enabled state can be set.
   */
  Component createLinkButton
    (LayoutMap layoutMap, String layoutKey) throws LayoutException
  {
    ResourceManager rm = layoutMap.getRM(layoutKey);
    LinkButton link = new LinkButton(rm, applet);
    layoutMap.put(layoutKey, link);
    return link;
  }

  /**
   * Matches the message by identity; each dialog answer first clears the field marking that dialog
   * open, so updateButtons sees it closed and re-enables controls.
   */
  public void wakeup(WakeupMsg msg) {
    if (msg == startupWakeup) {
      // The phone field exists only when phoning is enabled.
      if (phoneCCNumField != null)
        recorder.bindPhoneCCNum(phoneCCNumField);
      startupWakeup = null;
    }
    else if (msg == clearLogMsg) {
      confirmationDialog = null;
      recorder.clearLog();
      requestUIUpdate();
      updateButtons();
    }
    else if (msg == startRecordMsg) {
      confirmationDialog = null;
      recorder.startRecording();
      requestUIUpdate();
      updateButtons();
    }
    else if (msg == eraseConfirmMsg) {
      // This answer starts recording without clearing, keeping the existing log.
      eraseRecordDialog = null;
      recorder.startRecording();
      requestUIUpdate();
      updateButtons();
    }
    else if (msg == eraseClearMsg) {
      eraseRecordDialog = null;
      recorder.clearLog();
      recorder.startRecording();
      requestUIUpdate();
      updateButtons();
    }
    else if (msg == eraseCancelMsg) {
      eraseRecordDialog = null;
      updateButtons();
      requestUIUpdate();
    }
    else if (msg == confirmCancelMsg) {
      confirmationDialog = null;
      updateButtons();
      requestUIUpdate();
    }
    else if(msg == silence60Msg) {
      if (telephonyAlertDialog != null) {
        telephonyAlertDialog.dispose();
        telephonyAlertDialog = null;
      }
      recorder.setSilenceAlert(60);
      updateButtons();
      requestUIUpdate();
    }
    else if(msg == silence300Msg) {
      if (telephonyAlertDialog != null) {
        telephonyAlertDialog.dispose();
        telephonyAlertDialog = null;
      }
      recorder.setSilenceAlert(300);
      updateButtons();
      requestUIUpdate();
    }
    else if(msg == silence0Msg) {
      if (telephonyAlertDialog != null) {
        telephonyAlertDialog.dispose();
        telephonyAlertDialog = null;
      }
      recorder.setSilenceAlert(0);
      updateButtons();
      requestUIUpdate();
    }
    else if(msg == silenceOffMsg) {
      // Sets the alert value to -1 and drops the reference to the alert dialog without disposing
      // it.
      recorder.setSilenceAlert(-1);
      telephonyAlertDialog = null;
      updateButtons();
      requestUIUpdate();
    }

  }

  public void recorderChanged (RecorderCEvent evt) {
    if (evt.getId() == RecorderCEvent.PUBLISHING_COMPLETE) {

      // A non-null error message gives the status "Publishing: " followed by that message.
      String errMsg = evt.getErrorMessage();
      if (errMsg != null)
        recorder.setRecordingStatus("Publishing: " + errMsg);
      else
        recorder.setRecordingStatus("Publishing complete.");

      System.err.println("got PUBLISHING_COMPLETE, err=" + errMsg);

      if (publishDialog != null) {
        publishDialog.dispose();
        publishDialog = null;
      }

      // Clearing the flag lets updateButtons re-enable the publish choices.
      publishing = false;
    }

    /* Alert level changed: drop any open alert dialog and show a new one
     * for a positive level.
     */
    else if (evt.getId() == RecorderCEvent.ALERT_LEVEL_SET) {
      // The new level is read from the event source's alertLevel control and truncated to int.
      int newLevel =
        (int) ((RecorderC)(evt.getSource())).alertLevel.getValue();

      // An open alert dialog is kept only when the new level is 0 and syncValue still equals
      // lastSyncTime. The field is nulled before dispose.
      if (telephonyAlertDialog != null &&
          (newLevel != 0 || syncValue.getValue() != lastSyncTime)) {
        ConfirmTelephonyAlertDialog oldDialog = telephonyAlertDialog;
        telephonyAlertDialog = null;
        oldDialog.dispose();
      }

      // Only a positive level opens a new alert dialog; 0 or below leaves none open.
      if (newLevel>0) {
        telephonyAlertDialog =
          new ConfirmTelephonyAlertDialog(this, applet,
                                          recorder, telephonyAlertRM,
                                          newLevel,
                                          silence60Msg, silence300Msg,
                                          silence0Msg, silenceOffMsg,
                                          msgQueue);
      }

    }
    // Runs for every event id, not just the two handled ones.
    updateButtons();
  }

  /* Stamps the shared sync value with the current time, unless it
   * already holds the last stamp.
   */
  void syncTime() {
    // Because lastSyncTime is static, a stamp written by any panel whose syncValue matches counts
    // here.
    if (syncValue.getValue() == lastSyncTime)
      return;
    lastSyncTime = System.currentTimeMillis();
    syncValue.setValue(lastSyncTime);
  }

  /**
   * The telephony alert dialog is not checked, so it never disables the other controls.
   */
  public boolean dialogShowing () {
    if (confirmationDialog == null &&
        eraseRecordDialog == null &&
        publishDialog == null)
      return false;

    return true;
  }
}
