package solvovio.parts;

import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.util.EventRegistry;

/** 
  * Encapsulates a String that is shared between a user interface
  * component and a core application.
  * You can snapshot the state of a StringC with getValue.
  *
  * <p>
  * If you want to supply changes to an editable StringC, use
  * setValue and replace methods of this class.  You can check
  * whether a StringC is editable by using {@link #isEditable}.
  *
  * <p>
  * If you want to receive notification about incremental value
  * changes, register and unregister listeners for
  * {@link solvovio.parts.StringCEvent}s.
  */
public class StringC implements DistObject {
  StringCClient implementation = new StringCClient(this);

  EventRegistry listeners = new EventRegistry();
  public String toString() {
    // The shift pair clears the sign bit so the hex never starts with a minus; e.g. a hash of -1
    // prints as 7fffffff.
    return 
      "StringC@"+Integer.toString(hashCode()<<1>>>1, 16);
  }
  public DOImplementation rpcImplementation() {
    return implementation;
  }
  public void rpcDisconnect() {
    implementation.rpcDisconnect();
  }
  public void addStringCListener(StringCListener l) {
    listeners.addListener(l);
  }
  public void removeStringCListener(StringCListener l) {
    listeners.removeListener(l);
  }
  void fireChange(int begin, int end, String chars,
		  String prior, StringCListener except) {
    // No event object is built when nobody listens.
    if (! listeners.haveListeners())  return;
    listeners.fire(
      (new StringCEvent(this,
			StringCEvent.VALUE,
			begin, end,
			chars,
			prior)),
      except);
  }
  void fireEditableChanged(boolean editable) {
    listeners.fire(new StringCEvent(this,
				    StringCEvent.EDITABLE));
  }
/** 
  * Returns the value of this StringC.
  * A copy is not made;
  * treat the result as immutable.
  */
  public String getValue() {
    return implementation.text;
  }
/** 
  * Returns true when this StringC is editable and
  * false otherwise.
  */
  public boolean isEditable() {
    return implementation.editable;
  }
/** 
  * Replaces characters begin inclusive to end (exclusive) in
  * value with new text.
  */
  public void replace(int begin, int end, String withNew) {
    replace(begin, end, withNew, null);
  }
/** 
  * Replaces characters begin inclusive to end (exclusive) in
  * value with new text, passing along the listener that
  * originated the change.
  */
  public void replace(int begin, int end, String withNew,
		      StringCListener origin) {
    // The range is checked before null and editability; begin may equal end for a pure insertion,
    // and end may equal the length.
    if (begin < 0  ||  begin > end  ||
	end>implementation.text.length()) {
      throw new IllegalArgumentException("("+begin+","+end+")"+
	" in "+implementation.text.length());
    }
    if (withNew == null) {
      throw new IllegalArgumentException("chars == null");
    }
    if (! implementation.editable) {
      throw new IllegalArgumentException("not editable");
    }
    String oldText = implementation.text;
    String newText = TextEdit.apply(oldText, begin, end, withNew);
    // The edit is skipped only when apply returns the very same String object; an equal but
    // distinct String still goes through.
    if (newText == oldText)  return;
    implementation.applyLocalEdit(newText, begin, end, withNew, true,
				  origin);
  }
/** 
  * Appends the given characters to the value; the edit is
  * applied with begin and end both equal to the old length.
  */
  public void append(String fresh) {
    if (! implementation.editable) {
      throw new IllegalArgumentException("not editable");
    }
    // Editability is checked first; an empty append then does nothing, and a null argument throws
    // here.
    if (fresh.length() == 0)  return;
    String oldText = implementation.text;
    int oldLen = oldText.length();
    String newText = oldText.concat(fresh);
    implementation.applyLocalEdit(newText, oldLen, oldLen,
				  fresh, true, null);
  }
/** 
  * Replaces the whole value; does nothing if it is unchanged.
  */
  public void setValue(String newText) {
    if (! implementation.editable) {
      throw new IllegalArgumentException("not editable");
    }
    // A null newText throws here; equal text, even in a different object, is a no-op.
    if (newText.equals(implementation.text)) {
      return;
    }
    // Unlike replace and append, this passes end as -1 and the whole new text as the change.
    implementation.applyLocalEdit(newText, 0, -1, newText, true,
				  null);
  }
}
