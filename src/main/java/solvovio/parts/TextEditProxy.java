/*
 * Carries StringC text edits between a TextEditSink and its peer over a Channel, with
 * StringCClient passing itself as the sink. Outgoing calls send an ack, a log text, or a replace
 * of begin..end by chars. Incoming messages are decoded by a one-byte index into ack, replace, log
 * request or editability change, and each is fully read before it is dispatched.
 */
package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

/**
 * Proxy that sends calls over a channel and dispatches received calls to a 'TextEditSink'
 */
class TextEditProxy extends Proxy {

    private TextEditSink sink;

    /**
     * Instantiate a new proxy to servant 'sink' on channel...
     */
    TextEditProxy(TextEditSink sink, Channel channel) throws IOException {
	this.sink = sink;

	// register this proxy:
	if (channel != null) channel.start(this);
    }

    /**
     * Fixed protocol hash; only one constant peer hash passes rpcPeerHashIsOK.
     */
    public long rpcProtocolHash() { return 26181816923034577L;}
    public boolean rpcPeerHashIsOK(long peerHash) {
	if (peerHash != -2384238245358357815L)  return false;
	return true;
    }

    // Send out 'doAck().
    public void doAck() {
	Channel channel = rpcChannel();
	// The channel lock makes startMsg through send one message when threads share the channel.
	synchronized(channel) {
	    channel.startMsg(this);  // Startup msg...
	    channel.putByte((byte)0);
	    if (logStream != null) {
	        StringBuffer args = new StringBuffer();
	        args.append("doAck(");
	        args.append(')');
	        rpcLogCall(true, args.toString());
	    }
	    channel.send();
	}
    }

    // Send out 'doReceiveLog(log).
    public void doReceiveLog(String log) {
	Channel channel = rpcChannel();
	synchronized(channel) {
	    channel.startMsg(this);  // Startup msg...
	    channel.putByte((byte)1);
	    // StringCClient sends this as its answer to doSendLog.
	    channel.putString(log);
	    if (logStream != null) {
	        StringBuffer args = new StringBuffer();
	        args.append("doReceiveLog(");
	        rpcAppendString(args, log);
	        args.append(')');
	        rpcLogCall(true, args.toString());
	    }
	    channel.send();
	}
    }

    // Send out 'doReplace(begin, end, chars).
    public void doReplace(int begin, int end, String chars) {
	Channel channel = rpcChannel();
	synchronized(channel) {
	    channel.startMsg(this);  // Startup msg...
	    // Index 2 on send, while incoming replaces use index 1, because the two directions number
	    // their messages separately.
	    channel.putByte((byte)2);
	    // StringCClient's sendChunked cuts chars to at most (maxMsgSize - 32) / 3 characters per
	    // call; for example, maxMsgSize 1000 gives pieces of 322 characters.
	    channel.putInt(begin);
	    // As in TextEdit, an end below zero means chars replace the whole text.
	    channel.putInt(end);
	    channel.putString(chars);
	    if (logStream != null) {
	        StringBuffer args = new StringBuffer();
	        args.append("doReplace(");
	        args.append(begin);
	        args.append(", ");
	        args.append(end);
	        args.append(", ");
	        rpcAppendString(args, chars);
	        args.append(')');
	        rpcLogCall(true, args.toString());
	    }
	    channel.send();
	}
    }
    // Dispatch one received message.
    protected void rpcReceive() {
	Channel channel = rpcChannel();
	switch (channel.getByte()) {
		case 0: { // 'doAck'
		    channel.messageReceived();
		    if (logStream != null) {
		        rpcLogCall(false, "doAck()");
		    }
		    // StringCClient drops its oldest pending edit here and throws if none is pending, so
		    // acks must match sent replaces one for one, in order.
		    sink.doAck();
		    return;
	    }
		case 1: { // 'doReplace'
		    int begin = channel.getInt();
		    int end = channel.getInt();
		    String chars = channel.getString();
		    channel.messageReceived();
		    if (logStream != null) {
		        logReplace(begin, end, chars);
		    }
		    // StringCClient shifts its pending edits against this one before applying it.
		    sink.doReplace(begin, end, chars);
		    return;
	    }
		case 2: { // 'doSendLog'
		    channel.messageReceived();
		    if (logStream != null) {
		        rpcLogCall(false, "doSendLog()");
		    }
		    sink.doSendLog();
		    return;
	    }
		case 3: { // 'doSetEditable'
		    boolean editable = channel.getBoolean();
		    channel.messageReceived();
		    if (logStream != null) {
		        logSetEditable(editable);
		    }
		    sink.doSetEditable(editable);
		    return;
	    }
	}
	// Reached for any index outside 0 to 3.
	throw new IllegalArgumentException("Unknown RPC message index");
    }
    private void logReplace(int begin, int end, String chars) {
	    StringBuffer args = new StringBuffer();
	    args.append("doReplace(");
	    args.append(begin);
	    args.append(", ");
	    args.append(end);
	    args.append(", ");
	    rpcAppendString(args, chars);
	    args.append(')');
	    rpcLogCall(false, args.toString());
    }
    private void logSetEditable(boolean editable) {
	    StringBuffer args = new StringBuffer();
	    args.append("doSetEditable(");
	    args.append(editable);
	    args.append(')');
	    rpcLogCall(false, args.toString());
    }


}
