package solvovio.apps.chatparts;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.TextField;
import java.util.Enumeration;

import solvovio.awt.ColorLabel;
import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.media.Microphone;
import solvovio.media.Speaker;
import solvovio.parts.IntC;
import solvovio.parts.PWExposer;
import solvovio.pod.MsgQueue;
import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;
import solvovio.util.ResourceManager;

/**
 * A panel holding the widgets of a chat: an optional user name label,
 * microphone and speaker (STYLE_PC only), a rich chat area, an input field
 * and a "Say" button.
 *
 * <p> Once bound to a chat group, the panel listens to the group's chat
 * events and keeps the input field, the button, the label and the microphone
 * in step with the current state of the chat.
 *
 * <p> STYLE_PC uses the "layout-pc" layout, STYLE_PLAIN the "layout-plain"
 * layout. Both layouts hold a "card" container with a "chatEnabled" and a
 * "chatDisabled" card.
 */
public class ChatTextPanel extends ColorPanel
        implements ChatEventListener, Wakeable {

    // enables debug output
    static private boolean debug = false;

    // our resource manager
    private ResourceManager resourceManager;

    // our style (PC or PLAIN) 
    private int style;

    // passed to the exposer of the mic panel
    private IntC intC;

    // input where user types message 
    private TextField inputField;

    // normal and disabled input field colors 
    private Color inputBgColor, disabledBgColor;

    // history visible in the panel 
    private RichChatArea richChatArea;

    // chat group API ref 
    private ChatGroupC group;

    // microphone of a media chat (STYLE_PC only)
    private Microphone microphone;

    // speaker for media chat 
    private Speaker speaker;

    // exposer of the mic panel
    private PWExposer micExposer;

    // private chat manager for p-chats
    private PrivateChatManagerC privateChatManager;

    // document on which all is based
    private ChatDOC chatDoc;

    // Card layout management
    private Container cardContainer;

    private CardLayout cardLayout;

    // button that sends the typed message
    private IButton sayButton;

    // true if in a chat 
    private boolean connected = false;

    // true for a main chat in STYLE_PC: its card stays shown when disconnected
    private boolean pcChat = false;

    // wakeup msg sent when some state of the input gates can potentially 
    // change
    private WakeupMsg wakeupMsg;

    private String connectedText, disconnectedText;

    // layout with user name label, microphone and speaker
    public static final int STYLE_PC = 1;

    // layout without microphone
    public static final int STYLE_PLAIN = 2;

    /**
     * @param resourceManager the resourceManager for this chat panel --
     * inherited by sub objects
     *
     * @param style STYLE_PC or STYLE_PLAIN
     *
     * @param intC passed to the exposer of the mic panel
     *
     * @param wakeupQueue queue on which the state refreshes are posted
     */
    public ChatTextPanel(
            ResourceManager resourceManager,
            int style,
            IntC intC,
            MsgQueue wakeupQueue) {

        // bless ourselves for wakeup
        wakeupMsg = new WakeupMsg(wakeupQueue, this);

        // wakeupMsg is set before this block because requestWakeup(), called at the end of the
        // constructor and by every state change, posts it.
        try {
            this.resourceManager = resourceManager;
            this.style = style;
            this.intC = intC;

            // the strings used to display chat status in label
            connectedText = this.resourceManager.getString(
                    "connectedLabel", "Connected");
            disconnectedText = this.resourceManager.getString(
                    "disconnectedLabel", "Not connected");

            this.setLayout(new BorderLayout());

            String layoutName = (style == STYLE_PC) ? "layout-pc"
                    : "layout-plain";

            LayoutMap layout = new LayoutMap(this.resourceManager, layoutName);

            // mic and speaker exists in STYLE_PC only
            if (style == STYLE_PC) {
                // retrieve some useful things from layout for later
                if (layout.has("userName")) {
                    // The "userName" entry must be a ColorLabel, since any other component fails
                    // this cast. Without the entry the label stays null and every label update is
                    // skipped.
                    this.userNameLabel = (ColorLabel) layout.get("userName");
                }
                Component m = layout.get("microphone");
                Component s = layout.get("speaker");

                // Components of another type are ignored and leave microphone or speaker null.
                // bind() and updateMicState() then skip them.
                if (m instanceof Microphone) {
                    this.microphone = (Microphone) m;
                }

                if (s instanceof Speaker) {
                    this.speaker = (Speaker) s;
                }

                // The exposer's root is set further down, once the card container is known.
                micExposer = new PWExposer(layout.get("micPanel"),
                        intC);
            }

            // Created without a has() check, so the layout must hold "richChatArea". bind() uses
            // the area without a null check.
            richChatArea = createChatArea(layout, "richChatArea");

            inputField = createInputField(layout, "inputArea");

            // Without an input field both colors stay null. They are only read where inputField is
            // non-null.
            if (inputField != null) {
                ResourceManager rm = layout.getRM("inputArea");
                // The normal color defaults to the background createInputField() already applied,
                // so re-enabling restores it.
                inputBgColor = rm.getColor("bg",
                        inputField.getBackground());
                disabledBgColor = rm.getColor("disabledBg", "#999999");
            }

            sayButton = createButton(layout, "sayButton");
            // disabled until something is typed
            if (sayButton != null) {
                // handleEvent() and refreshState() enable it again once the input field holds
                // text.
                sayButton.disable();
            }

            add("Center", layout.getRoot());

            // the 'card' container switches between the enabled and the
            // disabled chat
            cardContainer = (Container) layout.get("card");
            // The "card" component must be a Container with a CardLayout, and refreshState()
            // switches its "chatEnabled" and "chatDisabled" cards. Other types fail these casts
            // with an unchecked exception that the catch below does not handle.
            cardLayout = (CardLayout) cardContainer.getLayout();

            if (micExposer != null) {
                micExposer.setRoot(cardContainer);
            }

        } catch (LayoutException x) {
            // Layout errors are rethrown unchecked, so the caller never receives a half-built
            // panel.
            System.err.println("ChatTextPanel: " + x.getMessage());
            throw new IllegalArgumentException("layout error " + x.getMessage());
        }


        // The first refresh runs from the wakeup queue. With no group and pcChat still false, it
        // shows the disabled card.
        requestWakeup();

    }

    /**
     * Returns null when the layout has no such entry. Every use of sayButton checks for null.
     */
    private IButton createButton(LayoutMap layout, String key) throws LayoutException {
        // the field may not exists
        if (!layout.has(key)) {
            return null;
        }

        IButton b = new IButton(layout.getRM(key));
        layout.put(key, b);
        return b;
    }

    // Label displays name and status (chat active, etc.) 
    private ColorLabel userNameLabel;

    // creates the RichChatArea
    //
    // layout - the layout to query
    // key - name of the component in the layout
    private RichChatArea createChatArea(LayoutMap layout,
            String key) throws LayoutException {

        RichChatArea chatArea = new RichChatArea(layout.getRM(key));

        layout.put(key, chatArea);

        return chatArea;
    }

    private TextField createInputField(LayoutMap layout, String key)
            throws LayoutException {

        // the field may not exists
        if (!layout.has(key)) {
            return null;
        }

        TextField field = new TextField();
        ResourceManager rm = layout.getRM(key);
        field.setBackground(rm.getColor("bg", field.getBackground()));
        field.setFont(rm.getFont("font", field.getFont()));

        layout.put(key, field);

        return field;
    }

    /**
     * Bind to a chat group this object is representing. If chatDoc is null,
     * the chat doc of the group is used.
     *
     */
    public void bind(ChatGroupC group, PrivateChatManagerC pcm, ChatDOC chatDoc) {
        // don't bind twice
        if (this.group == group) {
            // This is also true for two nulls, so bind(null) on an unbound panel returns without
            // running unbind().
            return;
        }

        // make sure we're unbound before we try binding
        unbind();
        // On a bound panel, bind(null) thus acts as unbind().
        if (group == null) {
            return;
        }

        if (chatDoc == null) {
            // The forms without a ChatDOC show the group's own chat document.
            chatDoc = group.getChatC();
        }

        this.privateChatManager = pcm;
        this.group = group;
        this.chatDoc = chatDoc;

        // a main chat in PC style never shows the disabled card
        this.pcChat = (style == STYLE_PC) ? !group.isPrivateChat() : false;

        // tell the richChatArea which chat to show
        richChatArea.bind(chatDoc);

        if (microphone != null) {
            microphone.bind(group.getMediaChannel());
        }

        if (speaker != null) {
            group.addSpeaker(speaker);
        }

        // The listener is added before isConnected() is checked, so a connect that happens between
        // the two still reaches chatEvent().
        group.addChatEventListener(this);

        if (group.isConnected()) {
            onConnected();
        }

        // This runs after onConnected() has enabled the panel. isAudioReady() returns false while
        // the panel is disabled.
        updateMicState();

        // generate an initial wakeup to make sure we are init'ed properly
        requestWakeup();

    }

    public void bind(ChatGroupC group, PrivateChatManagerC pcm) {
        bind(group, pcm, null);
    }

    public void bind(ChatGroupC group) {
        bind(group, null, null);
    }

    public void bind(ChatGroupC group, ChatDOC chatDoc) {
        bind(group, null, chatDoc);
    }

    /**
     * May be called when unbound. The area, label and input are still cleared and the panel is
     * disabled.
     */
    public void unbind() {
        if (group != null) {
            releaseGroup();
            group = null;
            privateChatManager = null;
            pcChat = false;
        }

        if (richChatArea != null) {
            richChatArea.unbind();
            richChatArea.clear();
        }

        if (userNameLabel != null) {
            userNameLabel.setText("");
        }

        // Runs even without a group, so the panel always ends disabled after unbind().
        onDisconnected();

        requestWakeup();

        updateMicState();

    }

    // takes this panel's listener, speaker and microphone off its group
    private void releaseGroup() {
        // Leaves group set; callers null it themselves afterwards.
        group.removeChatEventListener(this);
        if (speaker != null) {
            group.removeSpeaker(speaker);
        }
        if (microphone != null) {
            microphone.unbind();
        }
    }

    public boolean isBound() {
        if (group == null) {
            return false;
        } else {
            return true;
        }
    }

    void onConnected() {
        connected = true;

        if (userNameLabel != null) {
            userNameLabel.setText(getOccupantsLabel());
        }

        // enable() must come before updateMicState() because isAudioReady() checks isEnabled().
        enable();
        updateMicState();

        requestWakeup();

    }

    void onDisconnected() {
        connected = false;

        // disable() comes first so updateMicState() sees a disabled panel and turns the microphone
        // off.
        disable();
        updateMicState();

        requestWakeup();
    }

    /**
     * refreshState() runs only when the queue delivers the message back to wakeup(), not during
     * this call.
     */
    private void requestWakeup() {
        wakeupMsg.enqueue();
    }

    /**
     * Figures out what kind of chat session the user is currently in and
     * updates the GUI to reflect this.
     */
    private void refreshState() {
        // The disabled view applies with no connection, no group or a muted group.
        if (! connected || group == null
                || group.isMuted()) {

            // The background is recolored only when the field was enabled, so repeated refreshes
            // leave it alone.
            if (inputField != null && inputField.isEnabled()) {
                inputField.setBackground(disabledBgColor);
                inputField.disable();
            }

            if (inputField != null) {
                inputField.setText("");
            }

            if (userNameLabel != null) {
                userNameLabel.setText(disconnectedText);
            }

            if (sayButton != null && sayButton.isEnabled()) {
                sayButton.disable();
            }

            if (!pcChat) // a pChat is never to be disabled
            {
                cardLayout.show(cardContainer, "chatDisabled");
            }

        } else {
            cardLayout.show(cardContainer, "chatEnabled");

            // Global mute blocks input in main chats only; a globally muted user can still type in
            // a p-chat.
            if (group.userIsGlobalMuted() && !group.isPrivateChat()) {

                // the user is muted for the whole group: no input
                if (inputField != null) {
                    inputField.setBackground(disabledBgColor);
                    inputField.disable();
                }

                if (sayButton != null && sayButton.isEnabled()) {
                    sayButton.disable();
                }
            } else {
                // A p-chat needs at least one other occupant. With only the user left, at one
                // occupant, input is closed.
                if (!group.isPrivateChat() || group.getNumOccupants() > 1) {
                    if (inputField != null) {
                        inputField.setBackground(inputBgColor);
                        inputField.enable();
                    }

                    // is empty?
                    String text = null;

                    if (inputField != null) {
                        text = inputField.getText();
                    }
                    boolean enable = (text != null && text.length() > 0);

                    // enable sendbutton only if it differs from last choice
                    if (sayButton != null && sayButton.isEnabled() != enable) {
                        sayButton.enable(enable);
                    }
                } else { // PChatting
                    // but nobody is in that chat at this time
                    if (inputField != null && inputField.isEnabled()) {
                        inputField.setBackground(disabledBgColor);
                        inputField.disable();
                    }

                    if (inputField != null) {
                        inputField.setText("");
                    }
                    if (sayButton != null) {
                        sayButton.enable(false);
                    }
                }

                // Without a label there is nothing more to update; this return also skips the
                // debug output below.
                if (userNameLabel == null) {
                    return;
                }

                String curLabelText = userNameLabel.getText();
                if (curLabelText == null) {
                    curLabelText = "";
                }

                if (group.isPrivateChat()) {
                    // for p-chats only, the label is allowed to change
                    // dynamically during the chat

                    if (!curLabelText.equals(getOccupantsLabel())) {
                        userNameLabel.setText(getOccupantsLabel());
                    }

                } else if (style == STYLE_PC) {
                    // disable if somehow the chat group is finished
                    if (group != null
                            && group.isConnected()
                            && group.isKnownMember(group.getSelfId())) {
                        userNameLabel.setText(connectedText);
                    } else {
                        if (debug) {
                            System.err.println("CTP disabling: group = " + group);

                            if (group != null) {
                                System.err.println("  isConnected = "
                                        + group.isConnected() + ", isKnownMember("
                                        + group.getSelfId() + ") = "
                                        + group.isKnownMember(group.getSelfId()));
                            }
                        }
                        // A PC-style main chat whose connection is gone, or which no longer lists
                        // the user, is released here. connected stays true, but the null group
                        // sends the next refresh to the disabled branch.
                        userNameLabel.setText(disconnectedText);

                        // we need to rebind when connecting/reconnecting
                        if (richChatArea != null) {
                            richChatArea.unbind();
                        }
                        releaseGroup();
                        // With group null, a later bind() to this same group is no longer treated
                        // as a repeat and binds afresh.
                        group = null;
                        requestWakeup();
                    }
                }
                // in STYLE_PLAIN the label is left untouched
            }

            if (debug) {
                System.err.println(
                        "CTP labelCheck: " + "connected = " + connected
                        + ", group = " + group);

                if (group != null) {
                    System.err.println(
                            "  isPrivateChat() = " + group.isPrivateChat()
                            + ", userIsGlobalMuted() = "
                            + group.userIsGlobalMuted()
                            + ", numUsers = " + group.getNumOccupants());
                }
            }
        } // if - else
        return;
    }

    /**
     * Needs a non-null group.
     */
    private String getOccupantsLabel() {
        return (" " + group.occupantsString());
    }

    /**
     * @return RichChatArea component which can be added to the desired
     * container.
     */
    public RichChatArea getRichChatArea() {
        return richChatArea;
    }

    // returns true when there are AT LEAST 2 occupants in the chat -- themself
    // and someone else more; and that they all have an audioChannel setup
    private boolean allAudioAvailable(ChatGroupC group) {
        // Example: 2 of 2 occupants with audio gives true and 1 of 1 gives false. 2 of 3 returns
        // false at the first occupant without audio.
        int numMembers = 0;

        // test all members
        for (Enumeration occset = group.getOccupants(); occset.hasMoreElements();) {
            if (group.audioAvailable(
                    ((OccupantC) occset.nextElement()).getOccupantId())) {
                numMembers++;
            } else {
                return false;
            }
        }
        if (numMembers <= 1) {
            return false;
        }

        return true;
    }

    // Make it easy so upstream people don't have to know the rules
    // above.
    private boolean isAudioReady() {
        // isEnabled() follows the enable() and disable() calls in onConnected() and
        // onDisconnected(), so a disconnected panel never reports audio ready.
        if (!isEnabled()) {
            return false;
        }

        if (group == null) {
            return false;
        }

        if (!group.isConnected()) {
            return false;
        }
        String selfId = group.getSelfId();

        if (!group.isKnownMember(selfId)) {
            return false;
        }

        // A p-chat needs audio from every occupant; a main chat needs it only from the user.
        if (group.isPrivateChat()) {
            return allAudioAvailable(group);
        } else {
            return group.audioAvailable(selfId);
        }
    }

    private void updateMicState() {
        if (microphone == null) {
            return;
        }

        // since microphone is really a PW component, call this to make sure 
        // it is associated with that component
        ((Component) microphone).enable(isAudioReady());
    }

    public void chatEvent(ChatEvent ce) {
        // Other event ids are ignored.
        switch (ce.getId()) {

            // state changes affecting the microphone
            case ChatEvent.C_USER_INFO_CHANGED:
            case ChatEvent.C_USER_NAME_CHANGED:
            case ChatEvent.C_USER_ENTER_GROUP:
            case ChatEvent.C_USER_EXIT_GROUP:
                updateMicState();
                requestWakeup();
                break;

            // connected
            case ChatEvent.C_GROUP_CONNECTED:
                onConnected();
                break;

            // disconnected
            case ChatEvent.C_GROUP_DISCONNECTED:
                onDisconnected();
                break;

            // state changes affecting the display only
            case ChatEvent.C_GROUP_INFO_CHANGED:
                requestWakeup();
                break;
        }
    }

    /**
     * refresh the GUI state, updating gates for input and mic according to the
     * session in which the user currently is; you shouldn't call this; if
     * you must, send a wakeup
     *
     */
    public void wakeup(WakeupMsg msg) {
        // Messages other than this panel's own are ignored.
        if (msg == wakeupMsg) {
            refreshState();
        }
    }

    /**
     * Sends the typed message when the input field or the say button fires.
     *
     */
    public boolean action(Event evt, Object arg) {
        if (evt.target == inputField || evt.target == sayButton) {
            String msg = inputField.getText();
            if (msg != null && msg.length() > 0) {
                // truncate it if user tries to be a nuisance
                if (msg.length() > 1024) {
                    msg = msg.substring(0, 1024);
                }
                chatDoc.showMsg(msg);
            }

            // The field is cleared and refocused even when nothing was sent.
            inputField.setText("");
            inputField.requestFocus();

            // Let the button change according to current user state
            requestWakeup();
            return true;
        }

        return super.action(evt, arg);
    }

    /**
     * Enables the say button only while the input field holds text.
     *
     */
    public boolean handleEvent(Event event) {
        // Runs for every event from the input field, keyboard ones included, and still passes the
        // event on to super.
        if (event.target == inputField) {
            String text = inputField.getText();

            // if empty, disable
            if (text == null || text.length() == 0) {
                if (sayButton != null && sayButton.isEnabled()) {
                    sayButton.disable();
                }
            } else // not empty
            {
                if (sayButton != null && !sayButton.isEnabled()) {
                    sayButton.enable();
                }
            }
        }

        return super.handleEvent(event);
    }

    /**
     * handle enter key, pass keystrokes onward unless user presses the enter
     * key.
     *
     */
    public boolean keyDown(
            Event e,
            int key) {
        // 13 is the carriage return that Enter produces. action() sends only when the event came
        // from the input field or the button.
        if (key == 13) {
            return action(e, null);
        }

        return super.keyDown(e, key);
    }

}
