package solvovio.parts;

import java.awt.Label;
import java.awt.TextComponent;

import solvovio.pod.MsgQueue;
import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;

/**
  * Bidirectional binder between a StringC and a PWTextField or PWTextArea.
  * Keeps the local text component in sync with its StringC,
  * and polls it for local changes while the StringC is editable.
  */
class StringCTextBinder implements StringCListener, Wakeable {

    /**
     * The StringC we're bound to.
     */
    private StringC source;

    // sync polling
    private MsgQueue msgQueue;

    private PWTextField textField;
    private PWTextArea textArea;
    /**
     * If both are set, textField wins; each constructor sets only one.
     */
    private TextComponent activeComponent() {
	return textField != null
		 ? textField
		 : this.textArea;
    }

    // Debugging counts, shown in statusLabel as localUpdates/sentUpdates.
    private int localUpdates;
    private int sentUpdates;
    Label statusLabel;

    private String readTextIfValid() {
	// Only read the text while the component has a peer and a sane selection;
	// getText() may also throw, which counts as "not readable".
	try { 
	    TextComponent tc = activeComponent();
	    if (!tc.isDisplayable()) return null;
	    int s = tc.getSelectionStart();
	    int e = tc.getSelectionEnd();
	    if (s < 0 || e < 0 || s > e) return null;
	    String newText = tc.getText();
	    // A selection end more than twice the text length counts as not readable.
	    if (newText == null || e > newText.length() * 2) {
		return null;
	    }
	    return newText;
	} catch (NullPointerException x) {
	    return null;
	}
    }

    private String getText() {
	return textField != null
		 ? textField.getText()
		 : textArea.getText();
    }

    private void setText(String s) { 
	if (textField != null) textField.setTextRaw(s);
	else textArea.setTextRaw(s);
    }


    StringCTextBinder(PWTextArea textArea) { 
    	this.textArea = textArea;
	// Read-only until a bound StringC reports that it is editable.
	textArea.setEditable(false);
    }

    StringCTextBinder(PWTextField textField) { 
	this.textField = textField;
	textField.setEditable(false);
    }
    
    private void unregisterFromQueue() {
	msgQueue.deregisterForUpdate(this);
	msgQueue = null;
    }

    private void updateStatusLabel() {
	if (statusLabel != null) {
	    statusLabel.setText(new StringBuffer().append(localUpdates)
				.append("/").append(sentUpdates).toString());
	}
    }

    /** 
     * Bind ourselves to this new StringC (may be null)
     */
    void bind(StringC newSource) {
	if (newSource == this.source) return;
	if (this.source != null) {
	    // OK, unbind from existing source...
            // Send any pending local change first.
            wakeup(null);
	    this.source.removeStringCListener(this);
	}
	// Polling stops on every rebind; updateEditableState registers again if the new source is
	// editable.
	if (msgQueue != null) unregisterFromQueue();

	this.source = null;
	if (newSource != null) {
	    newSource.addStringCListener(this);

	    this.source = newSource;
	    // Editability is set before the text is loaded.
	    updateEditableState(source.isEditable());
	    setText(source.getValue());
	}
    }

    // Update whether text area is editable, and, if so,
    // check that we're receiving updates.
    private void updateEditableState(boolean isEditable) {
        if (textField != null) textField.setEditable(isEditable);
	else textArea.setEditable(isEditable);
	if (isEditable) {
	    MsgQueue mq = source.rpcImplementation().msgQueue();
	    // Registers only when the queue changed, so a repeated EDITABLE event leaves the current
	    // registration alone.
	    if (mq != this.msgQueue) {
		// Switching msg queue
		if (msgQueue != null) unregisterFromQueue();
		this.msgQueue = mq;
		mq.registerForUpdate(this);
	    }
	} else {
	    if (msgQueue != null) unregisterFromQueue();
	}
    }

    boolean canEdit() {
	if (source != null && ! source.isEditable()) return false;
	return true;
    }

    /**
      * StringCListener interface...
      *
      */
    public void stringChanged(StringCEvent evt) {
	// Events from a StringC we are no longer bound to are ignored.
	if (evt.getStringC() != this.source) return;

	switch (evt.getId()) {
	  case StringCEvent.VALUE: {
	    // Text changed: apply the change to the component and keep the selection in place.
	    String currentText = getText();
	    TextEdit changeEdit = new TextEdit(evt.getBegin(),
					       evt.getEnd(),
					       evt.getChars());
	    String eventPrior = evt.getPrior();
	    // Selection is taken before the text changes and then shifted by changeEdit, so it stays
	    // on the same characters.
	    TextEdit selEdit = new TextEdit(activeComponent().getSelectionStart(),
					   activeComponent().getSelectionEnd(),
					   "");
	    // Reference compare first; equals() runs only for distinct strings.
	    if (this.source.isEditable() && changeEdit.end >= 0
		&& currentText != eventPrior && ! currentText.equals(eventPrior)) {
		// The component holds unsent local edits; shift the incoming edit past them.
		new TextEdit(eventPrior, currentText).transformAgainst(changeEdit);
	    }
	    // A negative end replaces the whole text.
	    if (changeEdit.end < 0) {
		setText(changeEdit.chars);
	    } else {
		// Text areas take the edit in place; text fields get the whole new text.
		if (textArea != null) {
		    textArea.replaceTextRaw(changeEdit.chars, 
					    changeEdit.start,
					    changeEdit.end);
		} else {
		    setText(changeEdit.apply(currentText));
		}
		selEdit.transformAgainst(changeEdit);
		// Skipped for whole-text replaces, where the old selection no longer applies.
		activeComponent().select(selEdit.start, selEdit.end);
	    }
	  } break;

	  case StringCEvent.EDITABLE: {
	    boolean isActive = this.source.isEditable();
	    updateEditableState(isActive);
	    if (isActive) return;  // local edits are picked up on the next wakeup
	    // Sync text
	    String newText = getText();
	    String value = source.getValue();
	    // With editing off, the component is reset to the StringC value, and unsent local text is
	    // discarded.
	    if (value != newText && ! value.equals(newText)) { // we're not already consistent
		setText(value);
	    }
	  }
	}
    }


    /**
     * Wakeup() function:
     *
     * The purpose of this is to send text-edits away to others.
     * On each wakeup: 
     *  -> if we have changes, send them along
     *  -> update status label
     */
    public synchronized void wakeup(WakeupMsg msg) {
	// No polling without a source, or while not registered because not editable.
	if (this.source == null || msgQueue == null) return;

	String currentText = readTextIfValid();
	if (currentText == null) return; // text isn't in valid state to read

	// localUpdates counts readable polls; sentUpdates counts only polls that sent an edit.
	localUpdates++;
	String oldText = source.getValue(); // src == dest unless changes...
	if (currentText != oldText && ! currentText.equals(oldText)) {
	    // For example, "abcd" to "abXd" gives start 2, end 3 and chars "X".
	    TextEdit edit = new TextEdit(oldText, currentText);
	    source.replace(edit.start, edit.end, edit.chars, this);
	    sentUpdates++;
	}
	updateStatusLabel();
    }
}
