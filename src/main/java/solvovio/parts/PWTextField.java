package solvovio.parts;

import java.awt.Label;
import java.awt.TextField;

import solvovio.util.EnvironmentProperties;

/** 
  * A single-line text field, which binds to a StringC.
  */
public class PWTextField extends TextField {
    /**
     * Read once when the class loads.
     */
    private static final boolean sunOs = EnvironmentProperties.osIsSunOS();

  StringCTextBinder binding = new StringCTextBinder(this);
  public PWTextField() {
  }
  public PWTextField(int cols) {
    super(cols);
  }
  /** 
    * Sets the label used to display the character counts.
    */
  public void setDisplayCounts(Label label) {
    binding.statusLabel = label;
  }
  /** 
    * Binds this AWT text field to a StringC.
    */
  public void bind(StringC stringC) {
    binding.bind(stringC);
  }
  public void setText(String t) {
    if (! binding.canEdit()) {
      throw new IllegalArgumentException();
    }
    // Going through setTextRaw lets the SunOS echo-char handling apply to public calls too.
    setTextRaw(t);
    binding.wakeup(null);
  }
  /**
   * Only turning editing on is checked; turning it off is always allowed.
   */
  public void setEditable(boolean e) {
    if (e && ! binding.canEdit()) {
      throw new IllegalArgumentException();
    }
    super.setEditable(e);
  }
  void setTextRaw(String newText) {
    /* On SunOS with an echo char set, skip unchanged text and
       clear the old text before setting a non-empty new one.
     */
    if (sunOs && echoCharIsSet() && newText.length() > 0) {
      String oldText = getText();
      if (oldText.equals(newText)) return;
      if (oldText.length() > 0) {
	super.setText("");
      }
    }
    super.setText(newText);
  }
}
