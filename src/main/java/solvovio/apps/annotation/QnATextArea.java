/*
 * Scrolling rich-text view of the Q&A conversation. After bind attaches it to a QnADOC, it
 * receives every new event and a replay of the retained history, appending messages and clearing
 * on clear events. Fonts and colors come from resources, with optional per-prefix resource
 * managers that restyle messages from particular senders. Each line is appended as an optional
 * prefix, a message and a trailing newline, each given its own format.
 */
package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import solvovio.awt.BoxLayout;
import solvovio.awt.ColorPanel;
import solvovio.awt.RichTextArea;
import solvovio.util.ResourceManager;

public 
class QnATextArea extends ColorPanel
implements QnAEventListener {

  ResourceManager resources;
  RichTextArea textArea = new RichTextArea();
  Color defaultColor, defaultPrefixColor, statusColor, selfColor;
  Font defaultFont, defaultPrefixFont, statusFont, selfFont;
  QnADOC qnaDoc;
  Hashtable prefixManagers;

  public
  QnATextArea(ResourceManager resources) {
    super(resources);
    this.resources = resources;

    setBackground(resources.getColor("bg", getBackground()));

    defaultFont = resources.getFont("defaultFont", "TimesRoman-12");
    defaultPrefixFont = resources.getFont("defaultPrefixFont",
                                          "TimesRoman-bold-12");
    statusFont = resources.getFont("statusFont", "TimesRoman-italic-12");
    selfFont = resources.getFont("selfFont", "TimesRoman-italic-12");

    defaultColor = resources.getColor("defaultColor", "#000000");
    defaultPrefixColor = resources.getColor("defaultPrefixColor", "#000000");
    statusColor = resources.getColor("statusColor", "#333399");
    selfColor = resources.getColor("selfColor", "#333399");

    // Each prefix name is read from property prefixN, defaulting to the literal key, and maps to a
    // resource manager of the same name.
    int prefixCount = resources.getInt("prefixCount", 0);
    if (prefixCount > 0) {
      prefixManagers = new Hashtable();
      for (int i = 1; i <= prefixCount; i++) {
        String prefix = 
          resources.getProperty("prefix" + i, "prefix" + i);
        prefixManagers.put(prefix, resources.getRM(prefix));
      }
    }

    setLayout(new BoxLayout("h"));
    add("/*/", textArea);
  }

  public
  void bind(QnADOC src) {
    // Rebinding to the current source is a no-op; binding to null only detaches.
    if (qnaDoc == src) {
      return;
    }
    unbind();
    if (src == null) {
      return;
    }
    qnaDoc = src;
    qnaDoc.addQnAEventListener(this);
    // Replay comes after registration, so earlier retained messages appear before any new ones.
    qnaDoc.postHistory(this);
  }

  public
  void unbind() {
    if (qnaDoc == null) {
      return;
    }
    qnaDoc.removeQnAEventListener(this);
    qnaDoc = null;
  }

  public void clear() {
    textArea.clear();
  }

  public void appendMsg(String text) {
    appendMsg(null, null, null, 
              text, 
              statusFont, statusColor);
  }

  public void appendMsg(boolean isSelf, String nameAndStamp, String msg) {
    // A missing prefix makes the text a status line in the status font and color.
    if (nameAndStamp == null) {
      appendMsg(msg);
      return;
    }
    if (isSelf) {
      appendMsg(nameAndStamp, selfFont, selfColor,
                msg, defaultFont, defaultColor);
    } else {
      // Prefix managers are looked up without colons, so colons are
      // replaced with spaces and the result is trimmed.
      String pref = nameAndStamp.replace(':', ' ');
      // Sender text such as "Ann:" becomes "Ann" for the lookup; unknown senders fall back to the
      // default prefix style.
      ResourceManager prm =
        (prefixManagers == null ? null : 
         (ResourceManager)prefixManagers.get(pref.trim()));
      if (prm != null) {
        appendMsg(nameAndStamp, prm.getFont("prefixFont", defaultPrefixFont),
                  prm.getColor("prefixColor", defaultPrefixColor),
                  msg, prm.getFont("msgFont", defaultFont),
                  prm.getColor("msgColor", defaultColor));
      } else {
        appendMsg(nameAndStamp, defaultPrefixFont, defaultPrefixColor,
                  msg, defaultFont, defaultColor);
      }
    }
  }

  public void setText(String text) {
    clear();
    appendMsg(null, null, null,
              text, defaultFont, defaultColor);
  }

  public void appendMsg(String nameAndStamp, 
                        Font prefixFont, Color prefixColor,
                        String msg, Font msgFont, Color msgColor) {
    // Format offsets are relative to the start of this entry, so the prefix spans 0..msgBeg and
    // the message starts at msgBeg; for prefix "Ann: " and message "hi", the prefix gets 0 length
    // 5, the message 5 length 2, the newline 7 length 1, and freeze receives 8.
    int prefixBeg = 0, msgBeg = 0, msgLen = 0, trailingNL = 0;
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

    if (nameAndStamp != null && nameAndStamp.length() > 0) {
      msgBeg = nameAndStamp.length();
      textArea.append(nameAndStamp);
      textArea.addFormat(prefixBeg, msgBeg,
                         prefixFont, null, prefixColor);
      // A newline is added only when the last piece appended does not already end in one; if both
      // parts are empty nothing is appended and freeze receives 0.
      trailingNL = nameAndStamp.charAt(nameAndStamp.length() - 1) == '\n' ?
        0 : 1;
    }
    if (msg != null && msg.length() > 0) {
      msgLen = msg.length();
      textArea.append(msg);
      textArea.addFormat(msgBeg, msgLen, msgFont, null, msgColor);
      trailingNL = msg.charAt(msg.length() - 1) == '\n' ? 0 : 1;
    }
    if (trailingNL != 0) {
      textArea.append("\n");
      textArea.addFormat(msgBeg + msgLen, 1,
                  msgFont, null, msgColor); 
    }
    // freeze is given the full length of this entry, newline included.
    textArea.freeze(msgBeg + msgLen + (trailingNL != 0 ? 1 : 0));
  }

  public void qnaEvent(QnAEvent e) {
    // Event ids other than message and clear are ignored.
    switch(e.getId()) {
      case QnAEvent.C_QNA_MSG: {
        String pre = e.getPrefix();
        String msg = e.getMsg();
        appendMsg(e.getIsSelf(), pre, msg);
        break;
      }
      case QnAEvent.C_QNA_CLEAR: {
        clear();
        break;
      }
    }
  }

}
