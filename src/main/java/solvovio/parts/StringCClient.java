package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;

class StringCClient extends DOImplementation implements TextEditSink {

    TextEditProxy proxy;

    // State as we receive info. from remote...
    boolean editable;
    String text;

    // Edits sent but not yet acknowledged:
    TextEdit pendingHead;
    TextEdit pendingTail;


    StringCClient(StringC str) {
	super(str);
	this.text = "";
	this.editable = false;
    }

    StringC getStringC() { return (StringC)rpcDistObject(); }

    /**
     * Method for applying a change (locally or remotely) to localcopy...
     * REQUIRES: valid arguments...
     */
    void applyLocalEdit(String newValue, 
				int begin, int end, String chars, boolean wantNotify, StringCListener source) {

	String prior = this.text;
	// Only an identical reference is skipped; an equal but distinct string still fires a change.
	if (newValue == prior) return; // Hmm, nothing to do
	this.text = newValue;
	// Only local edits go to the peer; edits from the peer pass false so they are not echoed back.
	if (wantNotify) sendChunked(begin, end, chars);
	getStringC().fireChange(begin, end, chars, prior, source);
    }

    // Called when editability status changes.
    void setEditable(boolean isEditable) {
	if (this.editable == isEditable) return; // no change
	this.editable = isEditable;
	getStringC().fireEditableChanged(isEditable);
    }

    // Called when remote joins us...
    protected void rpcStart(Channel channel) 
	throws IOException {
	this.proxy = new TextEditProxy(this, channel);
	if (this.text.length() == 0) return;
	String newText = "";
	// Clears the local text on joining without sending it; end -1 marks a whole-text replace.
	applyLocalEdit(newText, 0, -1, newText, false, null);
    }


    // Called when remote leaves us...
    protected void rpcEnd(Proxy cl) {
	this.proxy = null;
	// Unacknowledged edits are dropped when the peer leaves.
	this.pendingHead = this.pendingTail = null;
	setEditable(false);
    }


    void sendChunked(int begin, int end, String chars) {
	// Split the new characters into pieces that fit into a single message.
	int chunkSize = (proxy.rpcChannel().maxMsgSize() - 32) / 3;
	while (true) {
	    String remainder = null;
	    if (chars.length() > chunkSize) {
		remainder = chars.substring(chunkSize);
		chars = chars.substring(0, chunkSize);
	    }
	    TextEdit edit = new TextEdit(begin, end, chars);
	    // Add to pending list...
	    if (pendingHead == null) {
		pendingHead = edit;
	    } else {
		pendingTail.next = edit;
	    }
	    pendingTail = edit;

	    // Send it away...
	    proxy.doReplace(begin, end, chars);

	    if ((chars = remainder) == null) break;
	    // Later chunks are inserts right after the previous chunk, so only the first one replaces
	    // begin..end. With begin 5, end 9 and chunkSize 322, the second chunk goes to (327, 327).
	    begin = end = begin + chunkSize;
	}
    }

    /**
     * TextEditSink implementation
     */
    public void doReplace(int begin, int end, String chars) {
	TextEdit edit = new TextEdit(begin, end, chars);

	// The peer's edit is acknowledged only while editable.
	if (editable == true) {
	    proxy.doAck();
	}

	TextEdit pendEdit = pendingHead;
	while (pendEdit != null) {
	    // The incoming edit comes before our pending ones, so each pending edit shifts, and the
	    // incoming edit is adjusted in turn before it is applied.
	    pendEdit.transformAgainst(edit);
	    pendEdit = pendEdit.next;
	}

	applyLocalEdit(edit.apply(text), edit.start, edit.end, edit.chars, false, null);
    }

    public void doAck() {
	// An ack with nothing pending throws.
	if (pendingHead == null) throw new IllegalArgumentException("bogus doAck");
	pendingHead = pendingHead.next;
	if (pendingHead == null) pendingTail = null;
    }

    public void doSetEditable(boolean isEditable) {
	if (isEditable == false) {
	    // Losing editability is acknowledged; gaining it is not.
	    proxy.doAck();
	}
	setEditable(isEditable);
    }

    public void doSendLog() {
	proxy.doReceiveLog("StringC client side log unavailable\n");
    }

}
