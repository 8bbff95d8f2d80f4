package solvovio.apps.chatparts;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import solvovio.awt.BoxLayout;
import solvovio.awt.ColorPanel;
import solvovio.awt.RichTextArea;
import solvovio.util.ResourceManager;

/**
 * Shows a chat document's messages in a RichTextArea, styling prefixes and messages from
 * resources.
 */
public class RichChatArea extends ColorPanel
        implements ChatEventListener {

    // resource manager supplying fonts and colors
    ResourceManager resourceManager;

    RichTextArea textArea = new RichTextArea();

    Color defaultColor, defaultPrefixColor, statusColor, selfColor;
    Font defaultFont, defaultPrefixFont, statusFont, selfFont;

    ChatDOC chatDoc;

    // resource managers for each available prefix if there're any
    // defined in layout. Key->prefixtext, value->rm
    Hashtable prefixManagers;

    /**
     * Reads fonts, colors and the prefix resource managers from the given
     * resource manager.
     */
    public RichChatArea(ResourceManager rm) {
        super(rm);

        this.resourceManager = rm;

        // set only bk color leave all other to defaults
        setBackground(rm.getColor("bg", getBackground()));

        // attributes
        defaultFont = rm.getFont("defaultFont", "TimesRoman-12");
        defaultPrefixFont = rm.getFont("defaultPrefixFont",
                "TimesRoman-bold-12");
        statusFont = rm.getFont("statusFont", "TimesRoman-italic-12");
        selfFont = rm.getFont("selfFont", "TimesRoman-italic-12");

        // colors
        defaultColor = rm.getColor("defaultColor", "#000000");
        defaultPrefixColor = rm.getColor("defaultPrefixColor", "#000000");
        statusColor = rm.getColor("statusColor", "#333399");
        selfColor = rm.getColor("selfColor", "#333399");

        // any prefixes defined?
        int prefixes = rm.getInt("prefixCount", 0);
        // Prefix names are read from "prefix1" to "prefix<prefixCount>", each defaulting to its
        // own key. With prefixCount 2 and no entries, the names are "prefix1" and "prefix2". Each
        // name also names that prefix's resource manager.
        if (prefixes > 0) {
            prefixManagers = new Hashtable();
            for (int i = 1; i <= prefixes; i++) {
                String prefix = rm.getProperty("prefix" + i,
                        "prefix" + i);
                // A repeated name replaces the earlier manager. With no prefixes the table stays
                // null.
                prefixManagers.put(prefix, rm.getRM(prefix));
            }
        }

        setLayout(new BoxLayout("h"));
        add("/*/", textArea);
    }

    public void bind(ChatDOC chatDoc) {
        // don't bind twice
        if (this.chatDoc == chatDoc) {
            return;
        }

        unbind();

        if (chatDoc == null) {
            return;
        }

        // The listener is registered before postHistory(), so the area starts with the past
        // messages and then follows new ones.
        this.chatDoc = chatDoc;

        // listen to all events
        chatDoc.addChatEventListener(this);

        // replay the chat history into this area
        chatDoc.postHistory(this);
    }

    public void unbind() {
        if (chatDoc == null) {
            return;
        }

        chatDoc.removeChatEventListener(this);
        chatDoc = null;
    }

    /**
     * Usable convenience operation
     */
    public void clear() {
        textArea.clear();
    }

    public void appendMsg(String msg) {
        // Status messages have no prefix and use the status font and color.
        appendMsg(null, null, null, msg, statusFont, statusColor);
    }

    /**
     *
     * Prefixes can look differently as defined in layout resource.
     *
     * @param isSelf true if the message was sent by the user
     * @param prefix prefix shown before the message; null for a status message
     * @param msg the message text
     */
    public void appendMsg(boolean isSelf, String prefix, String msg) {
        // no prefix indicates that client requested status message
        if (prefix == null) {
            // A null prefix marks a status message, and isSelf is then ignored.
            appendMsg(msg);
        } else if (isSelf) {
            appendMsg(prefix, selfFont, selfColor, msg, defaultFont,
                    defaultColor);
        } else {
            // key doesn't contain ':' --> that's why
            String prefixKey = prefix.replace(':', ' ');

            // do we have special rm defined for this prefix?
            ResourceManager prefixRM =
                    (prefixManagers == null) ? null :
                    (ResourceManager) prefixManagers.get(prefixKey.trim());

            // if there's no rm defined for this prefix default chat
            // font is used
            if (prefixRM != null) {
                // The lookup key is the prefix with ':' turned into spaces and trimmed, so "Bob: "
                // finds the manager named "Bob". Its entries override the default fonts and colors
                // one by one.
                appendMsg(prefix,
                        prefixRM.getFont("prefixFont", defaultPrefixFont),
                        prefixRM.getColor("prefixColor", defaultPrefixColor),
                        msg,
                        prefixRM.getFont("msgFont", defaultFont),
                        prefixRM.getColor("msgColor", defaultColor));
            } else {
                appendMsg(prefix, defaultPrefixFont,
                        defaultPrefixColor,
                        msg, defaultFont,
                        defaultColor);
            }
        }
    }

    public void setText(String text) {
        clear();
        // Uses the default font and color, not the status ones.
        appendMsg(null, null, null, text, defaultFont, defaultColor);
    }

    /**
     * @param prefix - Text appended before the message; skipped if null or
     * empty
     * @param prefixFont - Font used to append prefix. Default prefix font is
     * used if null is passed
     * @param prefixColor - Color of prefix. Can be null, then default values
     * are used.
     * @param msg - String which is rendered after prefix; skipped if null or
     * empty
     * @param msgFont - Font used to render text after prefix. Default chat font
     * is used if null is passed.
     * @param msgColor - Color of text after prefix
     */
    public void appendMsg(String prefix, Font prefixFont, Color prefixColor,
            String msg, Font msgFont, Color msgColor) {
        // Format offsets count from the start of this message, and freeze() gets its whole length.
        // Example: prefix "Bob: " and msg "hi" are formatted at 0-5 and 5-7, a newline is added at
        // 7, and 8 is frozen.
        int previousOffset = 0;
        int prefixLength = 0;
        int msgLength = 0;
        // The message decides the newline when there is one, otherwise the prefix does. With both
        // empty nothing is appended and freeze() gets 0.
        boolean makeNewLine = false;

        if (prefixFont == null) {
            prefixFont = defaultPrefixFont;
        }

        if (msgFont == null) {
            msgFont = defaultFont;
        }

        if (prefixColor == null) {
            prefixColor = defaultPrefixColor;
        }

        if (msgColor == null) {
            msgColor = defaultColor;
        }

        // append prefix if any
        if (prefix != null && prefix.length() > 0) {
            // store length
            prefixLength = prefix.length();
            textArea.append(prefix);
            textArea.addFormat(previousOffset, prefixLength, prefixFont,
                    null, prefixColor);
            // add a newline only if prefix doesn't end with one already
            makeNewLine = (prefix.charAt(prefix.length() - 1) == '\n') ? false : true;

        }

        if (msg != null && msg.length() > 0) {
            msgLength = msg.length();
            textArea.append(msg);
            textArea.addFormat(prefixLength, msgLength, msgFont, null, msgColor);
            // check again if there's a '\n' at the end of the message
            makeNewLine = (msg.charAt(msg.length() - 1) == '\n') ? false : true;

        }

        if (makeNewLine) {
            textArea.append("\n");
            // The added newline takes the message font and color.
            textArea.addFormat(prefixLength + msgLength, 1, msgFont, null, msgColor);

        }
        textArea.freeze(prefixLength + msgLength + ((makeNewLine) ? 1 : 0));

    }

    public void chatEvent(ChatEvent ce) {
        // Other event ids are ignored.
        switch (ce.getId()) {
            // new message
            case ChatEvent.C_CHAT_MSG:
                String prefix = ce.getPrefix();
                String msg = ce.getMsg();
                appendMsg(ce.getIsSelf(), prefix, msg);
                break;

            case ChatEvent.C_CHAT_CLEAR:
                // somebody cleared all accumulated msgs
                clear();
                break;

            default:
                break;
        }
    }
}
