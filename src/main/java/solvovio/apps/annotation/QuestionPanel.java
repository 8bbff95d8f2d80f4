package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.TextField;

import solvovio.apps.chatparts.ChatEvent;
import solvovio.apps.chatparts.ChatEventListener;
import solvovio.apps.chatparts.ChatFrame;
import solvovio.apps.chatparts.ChatGroupC;
import solvovio.apps.chatparts.ChatTextPanel;
import solvovio.awt.ColorLabel;
import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.media.Microphone;
import solvovio.parts.IntC;
import solvovio.parts.PWExposer;
import solvovio.parts.StringC;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

/**
 * Main user interface panel for the question subsystem.
 * <p>
 * The QuestionPanel controls the state of a QuestionC model and also
 * reacts to changes in that state.
 * <p>
 * The UI elements for this component are taken from the "layout" entry of
 * the resource; the private text chat uses the "privateChatLayout" and
 * "privateChatFrame" entries.
 */
public class QuestionPanel extends ColorPanel implements QuestionListener, ChatEventListener {
  private ResourceManager resourceManager;
  private QuestionC questionModel;
  private IntC audioEnabled;
  private MsgQueue msgQueue;
  private AuditoriumSlidesApplet applet;

  //
  // *** status, instructions, etc. stored here so they only
  //     need to be fetched from the resource once. ***
  //
  String statusPendingNone;
  String statusPendingOne;
  String statusPendingN;
  String statusPlace;
  String dismissFormText;

  //
  // *** user interface objects found in the layout ***
  //
  private IButton submitButton;
  private IButton changeButton;
  private IButton cancelButton;
  private IButton postButton;
  private IButton doneButton;
  private ColorLabel statusLabel;
  private TextField questionField;
  private TextField postField;
  private MsgArea pendingQuestionArea;
  private MsgArea currentQuestionArea;
  private MsgArea dismissedQuestionArea;
  private Container setContainer;
  private Container handContainer;
  private Container panelContainer;

  private Microphone microphone;
  private ChatFrame chatFrame;
  private ChatTextPanel chatTextPanel;
  private ChatGroupC chatGroup;
  
  //
  // *** for keeping track of when the floor state changes ***
  //
  private boolean hadFloor = false;
  private boolean forceUpdate = false;


  /**
   * Layout errors are printed and rethrown as IllegalArgumentException, so a panel is never
   * returned half-built. The model listener is added only after every component is assigned, so
   * model events cannot reach null fields.
   */
  public QuestionPanel(ResourceManager rsrc, QuestionC newQuestionModel, IntC newAudioEnabled, MsgQueue newMsgQueue, AuditoriumSlidesApplet newApplet) {
    //
    // *** save off parameters ***
    //
    resourceManager = rsrc;
    questionModel = newQuestionModel;
    audioEnabled = newAudioEnabled;
    msgQueue = newMsgQueue;
    applet = newApplet;

    //
    // *** get the needed strings from the resource ***
    //
    statusPendingNone = resourceManager.getString("statusPend0");
    statusPendingOne = resourceManager.getString("statusPend1");
    statusPendingN = resourceManager.getString("statusPendN");
    statusPlace = resourceManager.getString("statusPlace");
    dismissFormText = resourceManager.getString("dismissForm");

    // The pending and current areas are both bound to this same StringC, so both always show the
    // same question text.
    StringC questionText = questionModel.getQuestion();

    //
    // *** construct the GUI ***
    //
    try {
      LayoutMap map = new LayoutMap(resourceManager, "layout");

      //
      // *** set containing questionField, submit, change and cancel buttons ***
      //
      questionField = createTextField(map, "setText");
      submitButton = LayoutFactory.createButton(map, "submit");
      changeButton = LayoutFactory.createButton(map, "change");
      cancelButton = LayoutFactory.createButton(map, "cancel");

      //
      // *** status label, and question display components ***
      //
      statusLabel = LayoutFactory.createColorLabel(map, "status");
      pendingQuestionArea = LayoutFactory.createBoundMsgArea(map, "pendingQ", questionText);
      currentQuestionArea = LayoutFactory.createBoundMsgArea(map, "currentQ", questionText);
      dismissedQuestionArea = LayoutFactory.createMsgArea(map, "dismissQ");

      //
      // *** floor controls ***
      //
      postField = createTextField(map, "postText");
      postButton = LayoutFactory.createButton(map, "post");
      doneButton = LayoutFactory.createButton(map, "done");
      Component micComponent = map.get("microphone");
      // The microphone is optional. If the layout entry is not a Microphone, the field stays null
      // and bindFloorMedia skips binding.
      if (micComponent instanceof Microphone) {
	microphone = (Microphone)micComponent;
      }
      // The PWExposer is not kept; it is created only for what its constructor does with micPanel
      // and audioEnabled.
      new PWExposer(map.get("micPanel"),audioEnabled);

      //
      // *** containers: set (for questions), hand (for raised/lowered), and panel (questions disabled, basic, and floor) ***
      //
      setContainer = (Container)map.get("set");
      handContainer = (Container)map.get("hand");
      panelContainer = (Container)map.get("panel");
      setLayout(new BorderLayout());
      add("Center", map.getRoot());
    } catch (LayoutException ex) {
      System.err.println("QuestionPanel: " + ex.getMessage());
      throw new IllegalArgumentException("layout error: " + ex.getMessage());
    }

    //
    // *** set up the buttons initially ***
    //
    submitButton.enable(false);
    changeButton.enable(false);
    cancelButton.enable(true);
    postButton.enable(false);
    doneButton.enable(true);

    //
    // *** listen to the model so that we can update the state of the GUI accordingly ***
    //
    questionModel.addQuestionListener(this);

    //
    // *** call update methods to set the intial state of the GUI ***
    //
    updateStatus();
    updateQuestionState();
  }

  //
  // *** initialize a text field and store it in the layout map ***
  //
  private TextField createTextField(LayoutMap map, String key) throws LayoutException
  {
    TextField textField = new TextField();
    textField.setBackground(Color.white);
    map.put(key, textField);
    return textField;
  }

  //
  // *** initialize a ChatTextPanel and store it in the layout map ***
  //
  private ChatTextPanel createChatTextPanel(LayoutMap map, String key, ChatGroupC group) throws LayoutException
  {
    ChatTextPanel panel = new ChatTextPanel(map.getRM(key), 1, audioEnabled, msgQueue);
    panel.bind(group);
    map.put(key, panel);
    return panel;
  }

  //
  // *** show the appropriate card in the given container ***
  //
  private void showCard(Container cont, String name)
  {
    // Throws ClassCastException if the container was not given a CardLayout. Showing an unknown
    // card name does nothing.
    CardLayout lo = (CardLayout)cont.getLayout();
    lo.show(cont, name);
  }

  //
  // *** compute status label based on user's place in the queue ***
  //
  private String computeStatusText()
  {
    // A place above zero means the user is in the queue and gets the place text. Otherwise the
    // count alone picks the text, and this last branch is reached only for a count of 2 or more.
    int place = questionModel.getQueuePlace();
    int count = questionModel.getQueueCount();

    if (place > 0) {
      return formatPlace(statusPlace, place, count);
    } else if (count == 0) {
      return statusPendingNone;
    } else if (count == 1) {
      return statusPendingOne;
    } else {
      return formatPlace(statusPendingN, place, count);
    }
  }

  //
  // *** format a status message based on current place and count ***
  //
  private String formatPlace(String format, int place, int count)
  {
    // "%N" is replaced by the count and "%P" by the ordinal place; any other character after "%"
    // is copied as is, so "%%" gives "%". A lone "%" at the end is dropped. Example: "%P of %N"
    // with place 3, count 5 gives "3rd of 5".
    int len = format.length();
    StringBuffer sb = new StringBuffer(len + 5);
    boolean esc = false;

    for (int i=0; i<len; i++) {
      char ch = format.charAt(i);

      if (esc) {
        esc = false;
        switch (ch) {
          case 'N':
            sb.append(count);
          break;
          case 'P':
            appendOrdinal(sb, place);
          break;
          default:
            sb.append(ch);
          break;
        }
      } else {
        if (ch == '%') {
	  esc = true;
        } else {
	  sb.append(ch);
        }
      }
    }

    return sb.toString();
  }

  //
  // *** return "st", "nd", "rd", or "th" ***
  //
  private String ordinalSuffix(int value)
  {
    // A tens digit of 1 forces "th", so 11, 12, 13 and 112 get "th" while 21, 22 and 23 get "st",
    // "nd" and "rd". Example: 112/10 = 11, 11 % 10 = 1, so "th". A negative value has a negative
    // remainder and also falls through to "th".
    if ((value/10) % 10 != 1) {
      switch (value % 10) {
      case 1:
        return "st";
      case 2:
        return "nd";
      case 3:
        return "rd";
      }
    }
    return "th";
  }

  //
  // *** append a numeric ordinal value to a StringBuffer (1st, 22nd, etc.) ***
  //
  private void appendOrdinal(StringBuffer sb, int place)
  {
    sb.append(place).append(ordinalSuffix(place));
  }

  //
  // *** return formatted text for displaying dismissed questions ***
  //
  private String fillQuestion(String format, String question)
  {
    // Same escape rules as formatPlace, with "%Q" replaced by the question text.
    int len = format.length();
    StringBuffer sb = new StringBuffer(len + 5);
    boolean esc = false;

    for (int i=0; i<len; i++) {
      char ch = format.charAt(i);

      if (esc) {
        esc = false;
        switch (ch) {
          case 'Q':
            sb.append(question);
          break;
          default:
            sb.append(ch);
          break;
        }
      } else {
        if (ch == '%') {
	  esc = true;
        } else {
	  sb.append(ch);
        }
      }
    }

    return sb.toString();
  }

  //
  // *** bind session microphone to the floor group's media channel ***
  //
  private void bindFloorMedia() {
    // Does nothing if there is no microphone or the model has no floor group.
    ChatGroupC floorGroup = questionModel.getFloorGroup();
    if (microphone != null && floorGroup != null) {
      microphone.bind(floorGroup.getMediaChannel());
    }
  }

  //
  // *** change the state of the GUI based on the current queue state ***
  //
  private void updateQuestionState()
  {
    if (questionModel.areQuestionsEnabled()) {
      //
      // *** choose the state of the set tool as based on whether
      // we are raised, and if not whether or not we have questionText ***
      //
      boolean raised = questionModel.isRaised();
      // While raised, the card depends on the raw field length, so a field holding only spaces
      // shows "change" here. When not raised, it always shows "submit".
      showCard(setContainer, (raised ? ((questionField.getText().length() > 0) ? "change" : "cancel") : "submit"));
      showCard(handContainer, (raised ? "raised" : "lowered"));

      //
      // *** if the floor state has changed then update the tab state ***
      //
      boolean hasFloor = questionModel.hasFloor();
      // forceUpdate is set while questions are disabled because the panel card was switched to
      // "questionsDisabled". Without it, re-enabling with an unchanged floor state would leave
      // that card showing.
      if (forceUpdate || (hasFloor != hadFloor)) {
        forceUpdate = false;
        // Media is bound only when the floor is gained; losing it does not unbind.
        if (hasFloor) {
          bindFloorMedia();
        }
        showCard(panelContainer, (hasFloor ? "floor" : "basic"));
        hadFloor = hasFloor;
      }
    } else {
      showCard(panelContainer, "questionsDisabled");
      forceUpdate = true;
    }
  }

  //
  // *** update the user's status ***
  //
  private void updateStatus()
  {
    statusLabel.setText(computeStatusText());
  }

  //
  // *** called when the question model tells us that our question has been dismissed ***
  //
  private void updateDismissed()
  {
    // The dismissed text uses the model's question value at the time of the event.
    if (questionModel.wasDismissed()) {
      String question = questionModel.getQuestion().getValue();
      dismissedQuestionArea.setText(fillQuestion(dismissFormText, question));
    } else {
      dismissedQuestionArea.setText("");
    }
  }

  //
  // *** return true iff the requested String is blank ***
  //
  private boolean isBlank(String text)
  {
    // A null string counts as blank, as does one made only of characters Character.isSpace
    // accepts.
    int len = (text == null) ? 0 : text.length();
    for (int i=0; i<len; i++) {
      if (!Character.isSpace(text.charAt(i))) return false;
    }
    return true;
  }

  //
  // *** return true iff the requested TextField is blank ***
  //
  private boolean isFieldBlank(TextField field)
  {
    return isBlank(field.getText());
  }

  //
  // *** command methods - also called by event handler ***
  //
  private void submitQuestion()
  {
    String text = questionField.getText();

    //
    // *** fail silently if nothing in the questionField ***
    //
    if (isBlank(text)) return;

    //
    // *** set the question model and update the UI ***
    //
    questionModel.getQuestion().setValue(text.trim());
    questionModel.setRaised(true);
    questionField.setText("");
    submitButton.enable(false);
    changeButton.enable(false);
    showCard(setContainer, "cancel");
  }

  //
  // *** command method for posting from floor holder ***
  //
  private void postFloorText()
  {
    // getText is assumed non-null here, unlike in isBlank.
    String text = postField.getText().trim();

    //
    // *** fail silently if nothing in the postField ***
    //
    if (isBlank(text)) return;

    // Posting is ignored unless this user currently holds the floor. The field keeps its text in
    // that case.
    if (!questionModel.hasFloor()) return;

    //
    // *** post to group ***
    //
    questionModel.postFromFloor(text);
    postField.setText("");
    postButton.enable(false);
  }

  //
  // *** command method for releasing floor ***
  //
  private void releaseFloor()
  {
    if (questionModel.hasFloor()) 
      questionModel.takeFloor(false);
  }

  //
  // *** command method used to cancel a question ***
  //
  private void cancelQuestion()
  {
    // Clears the stored question before lowering the hand, and resets the field even if it held
    // unsent text.
    questionModel.getQuestion().setValue("");
    questionModel.setRaised(false);
    questionField.setText("");
    showCard(setContainer, "submit");
  }

  //
  // *** command wrapper methods that ensure that message queue is locked while run ***
  //

  private boolean submitQuestionLocked() {
    // Every user command runs while holding the msgQueue monitor, so it cannot interleave with
    // other code that synchronizes on the same queue. Returning true marks the event as handled.
    synchronized (msgQueue) {
      submitQuestion();
    }
    return true;
  }

  private boolean postFloorTextLocked() {
    synchronized (msgQueue) {
      postFloorText();
    }
    return true;
  }

  private boolean releaseFloorLocked() {
    synchronized (msgQueue) {
      releaseFloor();
    }
    return true;
  }

  private boolean cancelQuestionLocked() {
    synchronized (msgQueue) {
      cancelQuestion();
    }
    return true;
  }

  //
  // *** handle event on one of the GUI components that has an action method ***
  //
  public boolean action(Event event, Object arg) {
    // The change button and Enter in the question field take the same path as submit, so changing
    // a question resubmits the field text.
    if (event.target == submitButton) return submitQuestionLocked();
    if (event.target == changeButton) return submitQuestionLocked();
    if (event.target == cancelButton) return cancelQuestionLocked();
    if (event.target == questionField) return submitQuestionLocked();
    if (event.target == postButton) return postFloorTextLocked();
    if (event.target == postField) return postFloorTextLocked();
    if (event.target == doneButton) return releaseFloorLocked();
    return super.action(event, arg);
  }

  //
  // *** enable/show the submit or change button according to the text in the field ***
  //
  private void updateSubmitButtons()
  {
    // The change button is enabled and its card shown only while raised; otherwise only submit is
    // touched.
    boolean enable = !isFieldBlank(questionField);
    submitButton.enable(enable);

    if (questionModel.isRaised()) {
      changeButton.enable(enable);
      showCard(setContainer, (enable ? "change" : "cancel"));
    }
  }

  private void updatePostButton()
  {
    boolean enable = !isFieldBlank(postField);
    postButton.enable(enable);
  }

  //
  // *** called when a key is released in a text field (but not for "action") ***
  // 
  public boolean handleEvent(Event event) {
    //
    // *** when text field is modified, update appropriate buttons ***
    //
    if (event.id == Event.KEY_RELEASE) {
      // Key release is used so that getText already includes the key just typed.
      if (event.target == questionField) {
        updateSubmitButtons();
      }
      if (event.target == postField) {
        updatePostButton();
      }
    }
    return super.handleEvent(event);
  }

  //
  // *** display (or update) the private chat frame containing the specified group ***
  //
  private void openChat(ChatGroupC group) {
    // An existing frame is reused and its panel rebound to the new group, so only one private chat
    // frame exists at a time.
    if (chatFrame != null) {
      chatGroup = group;
      chatTextPanel.bind(group);
      chatFrame.show();
      chatFrame.toFront();
    } else {
      try {
        LayoutMap map = new LayoutMap(resourceManager, "privateChatLayout");
        chatGroup = group;
        chatTextPanel = createChatTextPanel(map, "chat", chatGroup);
        // The panel registers for the frame's events so that disposing the frame reaches chatEvent
        // and clears this state.
        chatFrame = new ChatFrame(this, resourceManager.getRM("privateChatFrame"), map.getRoot(), false, applet.getOwnerBrandName());
        chatFrame.addChatEventListener(this);
      } catch (LayoutException ex) {
        System.err.println("QuestionPanel.openChat: " + ex);
        throw new IllegalArgumentException("layout error: " + ex.getMessage());
      }
    }
  }


  /*****************************************************************************************
   ****             QuestionListener interface -- called by source model                ****
   *****************************************************************************************/

  public void questionEvent(QuestionEvent ev) {
    if (questionModel == null) return;

    // Event ids not listed here are ignored.
    switch (ev.getId()) {
    case QuestionEvent.C_NEW_CHAT:
      openChat(ev.getGroup());
      break;
    case QuestionEvent.C_QUEUE:
      updateStatus();
      break;
    case QuestionEvent.C_DISMISS:
      updateDismissed();
      break;
    case QuestionEvent.C_CHANGED:
      updateQuestionState();
      break;
    }
  }

  //
  // *** Clean up on closing of private chat window ***
  //
  public void chatEvent(ChatEvent ev) {
    switch(ev.getId()) {
      case ChatEvent.C_CHAT_FRAME_DISPOSE:
        // Only the current frame is cleaned up. Leaving the group, unbinding the panel and nulling
        // chatFrame makes the next C_NEW_CHAT build a fresh frame.
        if (ev.getSource() == chatFrame) {
          if (chatGroup != null) {
            chatGroup.leaveGroup();
          }
          chatTextPanel.bind(null);
          chatFrame.removeChatEventListener(this);
          chatFrame = null;
        }
      break;
    }
  }
}
