package solvovio.apps.chatparts;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.media.Client;
import solvovio.media.Microphone;
import solvovio.media.Speaker;
import solvovio.parts.IntC;
import solvovio.parts.PWExposer;
import solvovio.parts.PWFlipper;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

/**
  * ChatNamesPanel implements a panel managing a names list.
  */
public class ChatNamesPanel extends ColorPanel
                            implements ChatEventListener {

  /** true to print debugging messages to stderr */
  public static boolean debug = false;

  /** constants used to check the mute button icon label */
  private static final String MUTE_LABEL = "mute";
  /**
   * These labels name the two image states given to IButton. refreshControls switches between
   * them.
   */
  private static final String UNMUTE_LABEL = "unmute";
  private static final String[] MUTE_STATES = {MUTE_LABEL, UNMUTE_LABEL};

  /** resource manager for this component */
  private ResourceManager resourceManager;
  /** chat panel style */
  private int style;
  /** true to include the set panel */
  private boolean showSetPanel;
  /** interaction channel for 2-way communication */
  private IntC interaction;

  /** mute button */
  private IButton muteButton;

  /** private chat button */
  private Component privateChatButton;
  /** text chat button */
  private Component textChatButton;

  /** parent of this component */
  private Component parentComponent;

  /** chat group currently attached to this object */
  private ChatGroupC chatGroup;
  /** microphone for the current chat group */
  private Microphone microphone;
  /** speaker for the current chat group */
  private Speaker speaker;
  /** buttons for showing the audio controls and for setting the name */
  private IButton setLevelsButton, setNameButton, setNameWideButton;


  /** true if the chat component is active */
  private boolean chatEnabled = false;

  /** message queue */
  private MsgQueue msgQueue;
  /** brandName to use for this chat */
  private String brandName;

  /** user list */
  UserPWMList userList;

  /** text chat frame */
  ChatFrame textChatFrame;
  ChatTextPanel textChatPanel;

  /** valid style values */
  public static final int STYLE_PLAIN = 1;
  public static final int STYLE_TEXT_CHAT = 2;
  // style 3 plain, without mute button
  public static final int STYLE_PLAIN_NOMUTE = 3;

  /**
   * frameLock guards privateChatFrames, frameGroups, frameUserIds and closedFrames.
   */
  Object frameLock = new Object();

  /* maps used to coordinate the frames/chatGroups/occupantIds used in
  private chats.  Accessible only when the frameLock is held
  (code that accesses entries in these maps should be short because the
  frameLock is held on the UI thread when the map values are queried).
  */
  Hashtable privateChatFrames = new Hashtable();
  Hashtable frameGroups = new Hashtable();
  Hashtable frameUserIds = new Hashtable();
  /**
   * Frames whose private chat has ended but whose dispose event has not yet arrived.
   */
  Vector closedFrames = new Vector();

  /** Client used to display the audio controls. */
  private Client client;


  // initialization

  /**
   * Construct a ChatNamesPanel.
   * @param parentComponent used as the parent for the text chat frame, or null
   * @param resourceManager containing "layout" LayoutSpec
   * @param style one of STYLE_PLAIN, STYLE_TEXT_CHAT, STYLE_PLAIN_NOMUTE
   * @param showSetPanel true to show the set panel
   * @param interaction to which button flipping and mic panel
   *    changes are sent
   * @param msgQueue for use in posting asynchronous UI actions
   * @param brandName for use in formatting messages
   */
  public ChatNamesPanel(Component parentComponent,
                        ResourceManager resourceManager, int style,
                        boolean showSetPanel, IntC interaction,
                        MsgQueue msgQueue, String brandName) {
    try {
      this.resourceManager = resourceManager;
      this.style = style;
      this.showSetPanel = showSetPanel;
      this.interaction = interaction;
      this.msgQueue = msgQueue;
      this.parentComponent = parentComponent;
      this.brandName = brandName;

      setLayout(new BorderLayout());

      LayoutMap map = new LayoutMap(this.resourceManager, "layout");

      privateChatButton = createButton(map, "privateChat");

      // Styles without a text chat button clear any "textChat" layout entry. textChatButton then
      // stays null, so action() never opens the text chat.
      if (style == STYLE_TEXT_CHAT) {
        textChatButton = createButton(map, "textChat");
      } else if (map.has("textChat")) {
        map.put("textChat", null);
      }

      // STYLE_PLAIN_NOMUTE leaves muteButton null. Every use of it below is null-guarded.
      if (style != STYLE_PLAIN_NOMUTE) {
        muteButton = new IButton(map.getRM("mute"), MUTE_STATES);
        map.put("mute", muteButton);
      } else if (map.has("mute")) {
        map.put("mute", null);
      }

      userList = createUserList(map, "userList");

      // Speaker and microphone are kept only if the layout supplies components of those types.
      // Otherwise they stay null, and setLevelsButton remains disabled.
      if (map.has("micPanel")) {
        Component speakerComponent = map.get("speaker");
        Component micComponent = map.get("microphone");

        if (speakerComponent instanceof Speaker)
          speaker = (Speaker)speakerComponent;

        if (micComponent instanceof Microphone)
          microphone = (Microphone)micComponent;

        new PWExposer(map.get("micPanel"), interaction);
      }

      if (map.has("setPanel")) {

        if (showSetPanel) {

          setLevelsButton = createButtonIfPresent(map, "setLevels");
          setNameButton = createButtonIfPresent(map, "setName");
          setNameWideButton = createButtonIfPresent(map, "setNameWide");

          // setPanel must be a Container, or this cast throws.
          Container container = (Container)map.get("setPanel");
          String names[] = {"name", "both"};
          new PWFlipper(container, names, interaction);

        } else {
          map.put("setPanel", null);
        }
      }

      add("Center", map.getRoot());

      // chatEnabled is still false here, so this only disables every control.
      refreshControls();

    } catch (LayoutException e) {
      System.err.println("ChatNamesPanel: " + e.getMessage());
      // The checked LayoutException is rethrown unchecked, so callers get no partly built panel.
      throw new IllegalArgumentException("bad layout: " + e.getMessage());
    }
  }

  private IButton createButton(LayoutMap map, String key)
    throws LayoutException {
    IButton button = new IButton(map.getRM(key));
    map.put(key, button);
    return button;
  }

  private IButton createButtonIfPresent(LayoutMap map, String key)
    throws LayoutException {
    return map.has(key) ? createButton(map, key) : null;
  }

  private ChatTextPanel createTextPanel(LayoutMap map, String key,
                                        int textStyle)
    throws LayoutException {
    ChatTextPanel textPanel = new ChatTextPanel(map.getRM(key),
                                                textStyle,
                                                interaction,
                                                msgQueue);
    map.put(key, textPanel);
    return textPanel;
  }

  private UserPWMList createUserList(LayoutMap map, String key)
    throws LayoutException {
    UserPWMList userList = new UserPWMList(map.getRM(key), interaction);
    map.put(key, userList);
    return userList;
  }


  /** attach this ChatNamesPanel to a ChatGroupC
  * @param group ChatGroup to which this panel and its children
  * are attached.  May be null.
  */
  public void bind(ChatGroupC group, PrivateChatManagerC pcm) {
    // establish new binding
    setChatGroup(group);
    setPrivateChatManager(pcm);
    refreshControls();
  }

  private void setChatGroup(ChatGroupC cg) {

    // Rebinding the same group returns at once, so the listener and speaker are not added to it a
    // second time.
    if (chatGroup == cg) return;

    // bind() calls this before setPrivateChatManager, so an open text chat panel is rebound with
    // the manager held at that moment.
    if (cg == null)
      closeTextChat();
    else if (textChatFrame != null)
      textChatPanel.bind(cg, privateChatManager);

    // The old group is torn down before chatGroup is reassigned: listener, user list, speaker and
    // microphone are all detached from it.
    if (chatGroup != null) {
      chatGroup.removeChatEventListener(this);
      // clean up all chat group-related infrastructure:
      if (userList != null)
        userList.bind(null, null);
      if (speaker != null)
        chatGroup.removeSpeaker(speaker);
      if (microphone != null)
        microphone.unbind();
    }

    chatGroup = cg;

    if (chatGroup != null) {
      // set up infrastructure
      userList.bind(chatGroup.getChatGroupUserList(), chatGroup);
      if (microphone != null)
        microphone.bind(chatGroup.getMediaChannel());
      if (speaker != null) {
        chatGroup.addSpeaker(speaker);
      }
      chatGroup.addChatEventListener(this);
    }

    // A group that is not yet connected leaves the controls disabled until C_GROUP_CONNECTED
    // arrives.
    if (chatGroup != null && chatGroup.isConnected()) {
      enableChat();
    } else {
      disableChat();
    }

  }

  private void setPrivateChatManager(PrivateChatManagerC pcm) {

    if (privateChatManager == pcm) return;

    if (privateChatManager != null) {
      privateChatManager.removeChatEventListener(this);
      closeAllPrivateChats();
    }

    privateChatManager = pcm;

    if (privateChatManager != null)
      privateChatManager.addChatEventListener(this);
  }


  void enableChat() {
    chatEnabled = true;
    enable();
    refreshControls();
  }


  void disableChat() {
    chatEnabled = false;
    disable();
    refreshControls();
  }



  // implementation

  /** disable and deselect the controls of this chat names panel */
  void disableControls() {
    if (muteButton != null) muteButton.disable();
    if (privateChatButton != null) privateChatButton.disable();
    if (setNameButton != null) setNameButton.disable();
    if (setNameWideButton != null) setNameWideButton.disable();
    if (setLevelsButton != null) setLevelsButton.disable();
    if (userList != null) userList.deselectAll();
  }

  /** Update the set of enabled and disabled controls for this
  * chat names panel, based on the state of the chat.  The fact
  * that a control is enabled or disabled should never be synchronously
  * relied on within this method, because the user can interact with
  * the widgets asynchronously.
  */
  void refreshControls() {

    if (debug) System.err.println("***CP.labelCheck, group = " + chatGroup);

    // This check must stay first, because chatGroup is dereferenced below. setChatGroup only
    // enables chat for a non-null, connected group.
    if (!chatEnabled) {
      disableControls();
      return;
    }



    UserListItem selectedItem = null;
    String userId = null;
    OccupantC selectedOcc = null;
    if (userList != null) {
      selectedItem = (UserListItem)userList.getSelectedItem();
    }

    if (setLevelsButton != null) setLevelsButton.enable(microphone != null);

    if (setNameButton != null) setNameButton.enable();

    if (setNameWideButton != null) setNameWideButton.enable();

    // Set-name and set-levels buttons were already enabled above. Only the user-specific buttons
    // are shut off when self or the whole group is muted.
    if (chatGroup.userIsGlobalMuted() || chatGroup.isMuted()) {
      if (muteButton != null) muteButton.disable();
      if (privateChatButton != null) privateChatButton.disable();
      return;
    }



    // The assignments inside this condition set userId and selectedOcc, which are used below. The
    // chain stops at the first null.
    if (selectedItem == null
        || (userId = selectedItem.getId()) == null
        || (selectedOcc = chatGroup.getOccupant(userId)) == null) {
      if (muteButton != null) muteButton.disable();
      if (privateChatButton != null) privateChatButton.disable();
      return;
    }

    // chatAllowed turns false for a user we muted or one who is detached. For self, the mute
    // button is disabled, but privateChatOk still decides the private chat button.
    boolean chatAllowed = true;

    if (muteButton != null) {
      if (selectedOcc.isLocalMuted()) {
        // we muted this user => show 'unmute' and enable
        muteButton.setImages(UNMUTE_LABEL);
        muteButton.enable();
        chatAllowed = false;
      } else {
        // user not muted => show 'mute' and maybe enable
        muteButton.setImages(MUTE_LABEL);
        if (selectedOcc.isSelf()) {
          muteButton.disable();
        } else if (!selectedOcc.isAttached()) {
          // don't mute a detached user
          chatAllowed = false;
          muteButton.disable();
        } else {
          muteButton.enable();
        }
      }
    }

    // also disable the private chat button
    // if selected user is a non-attached occupant
    boolean chatOk = chatAllowed &&
                     privateChatManager != null &&
                     privateChatManager.privateChatOk(userId);
    if (privateChatButton != null) privateChatButton.enable(chatOk);

  }

  private PrivateChatManagerC privateChatManager;


  /**
   * The lock covers only the lookup. show and toFront run outside it. Without an existing frame,
   * the manager is asked, and a frame opens only when C_NEW_PRIVATE_CHAT later arrives.
   */
  void openPrivateChat(String otherUserId) {

    ChatFrame pcf = null;
    synchronized(frameLock) {
      pcf = (ChatFrame)privateChatFrames.get(otherUserId);
    }

    if (pcf != null) {
      pcf.show();
      pcf.toFront();
      return;
    }
    if (privateChatManager != null) {
      // manager decides whether to create chat
      privateChatManager.createPrivateChat(otherUserId);
    }
  }



  void openPrivateChatFrame(ChatGroupC privChatGroup, String otherUserId) {


    // disallow local-muted users from creating 1-on-1 chats
    OccupantC initiator = privChatGroup.getOccupant(otherUserId);
    // When the other user is locally muted, the group is left without creating a frame or any map
    // entry.
    if (initiator != null && initiator.isLocalMuted()) {
      // remove the group
      OccupantC self =
       privChatGroup.getOccupant(privChatGroup.getSelfId());
      if (self != null)
        privChatGroup.getChatC().showMsg("",
                                         self.getUserName() + " has " +
                                         "muted you.  You cannot have a " +
                                         "1-on-1 chat with someone who " +
                                         "has muted you.");

      privChatGroup.leaveGroup();
      return;
    }

    // usual case: open a private chat frame
    try {
      LayoutMap map =
        new LayoutMap(resourceManager, "privateChatLayout");

      createTextPanel(map, "text", ChatTextPanel.STYLE_PC).
        bind(privChatGroup, privateChatManager);

      ChatFrame pcf = new ChatFrame(parentComponent,
        resourceManager.getRM("privateChatFrame", resourceManager),
        map.getRoot(), false, brandName);


      // listen in order to catch the frame closure event
      pcf.addChatEventListener(this);

      // register in the private chat map (needed to map chat events)
      synchronized(frameLock) {
        // These three maps are kept in step: user id to frame, frame to group, and frame to user
        // id. A later frame for the same user replaces the first only in privateChatFrames.
        privateChatFrames.put(otherUserId, pcf);
        frameGroups.put(pcf, privChatGroup);
        frameUserIds.put(pcf, otherUserId);
      }

    } catch (LayoutException e) {
      System.err.println("CNP privateChat: " + e.getMessage());
    }



  }

  /**
   * Only the map entries are dropped here. The frame is neither disposed nor is its group left,
   * and it keeps this panel as a listener. closedFrames is what lets closeAllPrivateChats still
   * dispose it.
   */
  void removePrivateChat(String otherUserId) {

    synchronized(frameLock) {
      ChatFrame pcf = (ChatFrame)privateChatFrames.get(otherUserId);
      if (pcf != null) {
        privateChatFrames.remove(otherUserId);
        frameGroups.remove(pcf);
        frameUserIds.remove(pcf);
        // place pcf on the closedFrames vector, where it must remain
        // until the frame close event is received
        closedFrames.addElement(pcf);
      }
    }
  }


  void onFrameClosed(ChatFrame pcf) {
    ChatGroupC groupCopy = null;
    String userIdCopy = null;

    pcf.removeChatEventListener(this);

    // The group and user id are copied under frameLock, but leaveGroup runs after the lock is
    // released, so the lock is held only for the map updates. A frame already moved to
    // closedFrames by removePrivateChat has no entries left, so both copies are null and its group
    // is not left again.
    synchronized(frameLock) {
      groupCopy = (ChatGroupC)frameGroups.get(pcf);
      userIdCopy = (String)frameUserIds.get(pcf);
      if (userIdCopy != null) {
        privateChatFrames.remove(userIdCopy);
      }
      frameGroups.remove(pcf);
      frameUserIds.remove(pcf);
      closedFrames.removeElement(pcf);
    }

    if (groupCopy != null) {
      // leave after removeChatEventListener, so that frame close
      // events caused by leaving the group are not received here
      groupCopy.leaveGroup();
    }
  }

  /**
   * Closes the text chat frame and calls dispose
   *  on the receiver.
   */

  private void closeTextChat() {

    if (textChatFrame != null) {
      textChatFrame.dispose();
      textChatFrame = null;
    }
  }

  /**
   * Close all private chat frames
   * using dispose.
   */
  private void closeAllPrivateChats() {

    // Each frame's listener is removed before leaveGroup and dispose, so onFrameClosed never runs
    // for these frames. The maps are cleared in bulk only after both loops, so the frameGroups
    // enumeration is never disturbed by removals.
    synchronized(frameLock) {

      Enumeration frames = frameGroups.keys();
      while (frames.hasMoreElements()) {
        ChatFrame cf = (ChatFrame)frames.nextElement();
        ChatGroupC cg = (ChatGroupC) frameGroups.get(cf);
        cf.removeChatEventListener(this);
        cg.leaveGroup();
        cf.dispose();
      }

      frames = closedFrames.elements();
      while (frames.hasMoreElements()) {
        ChatFrame cf = (ChatFrame)frames.nextElement();
        cf.removeChatEventListener(this);
        cf.dispose();
      }

      frameGroups.clear();
      frameUserIds.clear();
      privateChatFrames.clear();
      closedFrames.removeAllElements();
    }
  }

  // listener code

  public void chatEvent (ChatEvent event) {

    switch (event.getId()) {

    // user attached/detached events
    case ChatEvent.C_USER_INFO_CHANGED:
    case ChatEvent.C_USER_NAME_CHANGED:
    case ChatEvent.C_USER_ENTER_GROUP:
    case ChatEvent.C_USER_EXIT_GROUP:
      if (userList == null) return;
      // Skipping an empty list avoids calling itemsChanged(0, -1).
      int n = userList.countItems();
      if(n >= 1) {
        userList.itemsChanged(0, n-1);
      }
      refreshControls();
      break;

    // chat connected
    case ChatEvent.C_GROUP_CONNECTED:
      enableChat();
      break;

    // chat disconnected
    case ChatEvent.C_GROUP_DISCONNECTED:
      disableChat();
      break;

    // private chat invitation
    case ChatEvent.C_NEW_PRIVATE_CHAT:
      openPrivateChatFrame(
        (ChatGroupC)event.getGroup(), event.getOccupantId());
      break;

    // private chat complete
    case ChatEvent.C_END_PRIVATE_CHAT:
      removePrivateChat(event.getOccupantId());
      break;

    // chat frame closed
    case ChatEvent.C_CHAT_FRAME_DISPOSE:
      onFrameClosed((ChatFrame)event.getSource());
      break;

    // controls need refreshing
    case ChatEvent.C_GROUP_INFO_CHANGED:
      refreshControls();
      break;

    }

  }



  // reactions to GUI interaction

  private void onUserListChanged() {

    // Every user-driven action locks msgQueue, so these handlers run one at a time against each
    // other and anything else locking the same queue.
    synchronized (msgQueue) {
      refreshControls();
    }

  }

  private boolean privateChatAction() {

    synchronized (msgQueue) {
      UserListItem selectedItem = (UserListItem)userList.getSelectedItem();
      if (selectedItem != null && selectedItem.getId() != null) {
        openPrivateChat(selectedItem.getId());
      }
    }
    return true;
  }

  private boolean toggleMute() {

    synchronized (msgQueue) {

      UserListItem selectedItem = (UserListItem)userList.getSelectedItem();
      if (selectedItem != null) {
        // local muting gives no error feedback
        String userId = selectedItem.getId();
        OccupantC occupant = chatGroup.getOccupant(userId);

        // The selected user may already have left the group. In that case only the controls are
        // refreshed.
        if (occupant != null) {
          occupant.setLocalMute(!occupant.isLocalMuted());
          // The row is redrawn, and refreshControls then swaps the mute and unmute images to match
          // the new state.
          userList.itemChanged(selectedItem);
        }

        refreshControls();

      }

    }

    return true;
  }


  private boolean openTextChat() {

    synchronized (msgQueue) {

      // Only one text chat frame exists. If the layout fails, textChatFrame stays null and the
      // next click tries again.
      if (textChatFrame == null) {
        try {

          LayoutMap map =
            new LayoutMap(resourceManager, "textChatLayout");

          textChatPanel = createTextPanel(map, "text", ChatTextPanel.STYLE_PLAIN);
          textChatPanel.bind(chatGroup, privateChatManager);

          textChatFrame = new ChatFrame(parentComponent,
            resourceManager.getRM("textChatFrame", resourceManager),
            map.getRoot(), true, brandName);

        } catch (LayoutException e) {
          System.err.println("CNP textChat: " + e.getMessage());
        }

      } else {
        textChatFrame.show();
        textChatFrame.toFront();
      }

    }

    return true;
  }

  private boolean setNameAction() {

    synchronized (msgQueue) {
      if (chatGroup != null) {
        chatGroup.setName();
      }
    }

    return true;
  }

  private boolean showAudioControls() {
    // The Client is created lazily, once, under this panel's lock. showControlPanel runs outside
    // it.
    synchronized (this) {
      if (client == null) {
        client = new Client(msgQueue);
      }
    }
    client.showControlPanel("audio");
    return true;
  }

  public boolean handleEvent(Event event) {

    // Only selection changes are handled, and the event is still passed to super.
    if (event.target == this.userList) {
      switch (event.id) {
      case Event.LIST_SELECT:
      case Event.LIST_DESELECT:
        onUserListChanged();
        break;
      }

    }

    return super.handleEvent(event);
  }

  public boolean action(Event event, Object arg) {

    if (event.target == privateChatButton) {
      return privateChatAction();
    }

    if (event.target == muteButton) {
      return toggleMute();
    }

    if (event.target == textChatButton) {
      return openTextChat();
    }

    if (event.target == setNameButton) {
      return setNameAction();
    }

    // Both set-name buttons run the same action.
    if (event.target == setNameWideButton) {
      return setNameAction();
    }

    if (event.target == setLevelsButton) {
      return showAudioControls();
    }

    // Returning false leaves unhandled action events to the AWT parent chain.
    return false;

  }

  /** Set the brand name for this chat names panel.
   * @param brandName used in formatting user messages
   */
  public void setOwnerBrandName(String brandName) {
    this.brandName = brandName;
  }

}
