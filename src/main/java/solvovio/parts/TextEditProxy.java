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

    public long rpcProtocolHash() { return 26181816923034577L;}
    public boolean rpcPeerHashIsOK(long hd) {
	if (hd != -2384238245358357815L)  return false;
	return true;
    }

    // Send out 'doAck().
    public void doAck() {
	Channel channel = rpcChannel();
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

    // Send out 'doReceiveLog(t0).
    public void doReceiveLog(String t0) {
	Channel channel = rpcChannel();
	synchronized(channel) {
	    channel.startMsg(this);  // Startup msg...
	    channel.putByte((byte)1);
	    channel.putString(t0);
	    if (logStream != null) {
	        StringBuffer args = new StringBuffer();
	        args.append("doReceiveLog(");
	        rpcAppendString(args, t0);
	        args.append(')');
	        rpcLogCall(true, args.toString());
	    }
	    channel.send();
	}
    }

    // Send out 'doReplace(t0, t1, t2).
    public void doReplace(int t0, int t1, String t2) {
	Channel channel = rpcChannel();
	synchronized(channel) {
	    channel.startMsg(this);  // Startup msg...
	    channel.putByte((byte)2);
	    channel.putInt(t0);
	    channel.putInt(t1);
	    channel.putString(t2);
	    if (logStream != null) {
	        StringBuffer args = new StringBuffer();
	        args.append("doReplace(");
	        args.append(t0);
	        args.append(", ");
	        args.append(t1);
	        args.append(", ");
	        rpcAppendString(args, t2);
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
		    sink.doAck();
		    return;
	    }
		case 1: { // 'doReplace'
		    int t0 = channel.getInt();
		    int t1 = channel.getInt();
		    String t2 = channel.getString();
		    channel.messageReceived();
		    if (logStream != null) {
		        logReplace(t0, t1, t2);
		    }
		    sink.doReplace(t0, t1, t2);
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
		    boolean t0 = channel.getBoolean();
		    channel.messageReceived();
		    if (logStream != null) {
		        logSetEditable(t0);
		    }
		    sink.doSetEditable(t0);
		    return;
	    }
	}
	throw new IllegalArgumentException("Unknown RPC message index");
    }
    private void logReplace(int t0, int t1, String t2) {
	    StringBuffer args = new StringBuffer();
	    args.append("doReplace(");
	    args.append(t0);
	    args.append(", ");
	    args.append(t1);
	    args.append(", ");
	    rpcAppendString(args, t2);
	    args.append(')');
	    rpcLogCall(false, args.toString());
    }
    private void logSetEditable(boolean t0) {
	    StringBuffer args = new StringBuffer();
	    args.append("doSetEditable(");
	    args.append(t0);
	    args.append(')');
	    rpcLogCall(false, args.toString());
    }


}
