/*
 * Connects a MessageDisplayListener to an RPC Channel in both directions. sPostMessage writes
 * index byte 0 and then the title and message strings while holding the channel's lock, and sends
 * the message. rpcReceive reads an incoming index byte, decodes that call's arguments and passes
 * them to the listener. Sent and received indices are numbered separately, so 0 sent means
 * sPostMessage but 0 received means cClear.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

/** server proxy for Message
 */
class MessageServerProxy extends Proxy {
    MessageServerProxy(MessageDisplayListener client, Channel channel) 
	throws IOException
    {
	this.client = client;
	if (channel != null) channel.start(this);
    }

    /** Return the RPC protocol hash for this interface */
    public long rpcProtocolHash() { 
	// Fixed constant sent as this side's protocol hash; it is a different value from the one
	// expected from the peer.
	return 10370183646901317L; 
    }

    /** Return true if the RPC protocol hash for this interface is acceptable to the other host. */
    public boolean rpcPeerHashIsOK(long hash) { 
	// Only this one peer hash is accepted; every other value returns false.
	if (hash != 7368750372101468841L) {
	    return false;
	} {
	    return true;
	}	
    }

    public void sPostMessage(String title, String message) {
	Channel channel = rpcChannel();
	// Holding the channel lock keeps startMsg, the writes and send of one call together, so other
	// senders on this channel cannot mix their bytes into it.
	synchronized (channel) {
	    channel.startMsg(this);
	    channel.putByte((byte) 0 /* sPostMessage */);
	    channel.putString(title);
	    channel.putString(message);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sPostMessage(");
		rpcAppendString(logStringBuffer, title);
		logStringBuffer.append(", ");
		rpcAppendString(logStringBuffer, message);
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    protected void rpcReceive() {
	Channel channel = rpcChannel();
	// Index 0 has no arguments and index 1 carries two strings and a boolean; any other byte
	// throws IllegalArgumentException.
	switch (channel.getByte()) {
	case 0: {
	    channel.messageReceived();
	    if (logStream != null) rpcLogCall(false, "cClear()"); //optimize logging
	    client.cClear();
	    return;
	}
	case 1: {
	    String title = channel.getString();
	    String message = channel.getString();
	    boolean isMe = channel.getBoolean();
	    channel.messageReceived();
	    if (logStream != null) logDisplayMessage(title, message, isMe);
	    client.cDisplayMessage(title, message, isMe);
	    return;
	}
	default: throw new IllegalArgumentException("Unknown RPC message index");
	}
    }

    /** Logs the received call.*/
    private void logDisplayMessage(String title, String message, boolean isMe) {
	StringBuffer logStringBuffer = new StringBuffer();
	logStringBuffer.append("cDisplayMessage(");
	rpcAppendString(logStringBuffer, title);
	logStringBuffer.append(", ");
	rpcAppendString(logStringBuffer, message);
	logStringBuffer.append(", ");
	// isMe is appended as plain true or false, while the two strings go through rpcAppendString.
	logStringBuffer.append(isMe);
	logStringBuffer.append(')');
	rpcLogCall(false, logStringBuffer.toString()); 
    }

    private MessageDisplayListener client;

}
