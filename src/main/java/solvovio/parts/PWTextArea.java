/*
 * AWT text area whose public text-changing methods are gated by a StringCTextBinder. Each one
 * throws IllegalArgumentException when the binder refuses edits; otherwise it changes the AWT text
 * and then calls wakeup(null) on the binder. The raw methods skip both the check and the wakeup.
 */
package solvovio.parts;

import java.awt.Label;
import java.awt.TextArea;

/** 
  *  A multi-line text area, which binds to a StringC.
  */
public class PWTextArea extends TextArea {
  /**
   * Created with this component and shared by all edit methods.
   */
  StringCTextBinder binding = new StringCTextBinder(this);
  public PWTextArea() {
  }
  public PWTextArea(int rows, int cols) {
    super(rows, cols);
  }
  /** 
    * Sets the label used to display the character counts.
    */
  public void setDisplayCounts(Label label) {
    binding.statusLabel = label;
  }
  /** 
    * Binds this AWT text area to a StringC.
    */
  public void bind(StringC stringC) {
    binding.bind(stringC);
  }
  public void setText(String t) {
    if (! binding.canEdit()) {
      throw new IllegalArgumentException();
    }
    super.setText(t);
    binding.wakeup(null);
  }
  public void appendText(String t) {
    if (! binding.canEdit()) {
      throw new IllegalArgumentException();
    }
    super.appendText(t);
    binding.wakeup(null);
  }
  public void insertText(String t, int p) {
    if (! binding.canEdit()) {
      throw new IllegalArgumentException();
    }
    super.insertText(t, p);
    binding.wakeup(null);
  }
  public void replaceText(String t, int s, int e) {
    if (! binding.canEdit()) {
      throw new IllegalArgumentException();
    }
    super.replaceText(t, s, e);
    binding.wakeup(null);
  }
  public void setEditable(boolean e) {
    // Only turning editing on needs permission; turning it off always goes through.
    if (e && ! binding.canEdit()) {
      throw new IllegalArgumentException();
    }
    super.setEditable(e);
  }
  /**
   * Package-level path that sets text without the edit check or a binder wakeup.
   */
  void setTextRaw(String s) {
    super.setText(s);
  }
  void replaceTextRaw(String s, int start, int end) {
    super.replaceText(s, start, end);
  }
}
