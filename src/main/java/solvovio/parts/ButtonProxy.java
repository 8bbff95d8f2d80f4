/*
 * Bridges a ButtonCRemote servant to an RPC Channel. doAction goes out as a one-byte message, and
 * rpcReceive decodes incoming doEnable or doSetLabel messages by index and forwards them to the
 * sink. Both directions log through rpcLogCall only when logStream is set.
 */
package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

/**
 * Proxy that sends calls over a channel and dispatches received calls to a 'ButtonCRemote'
 */
class ButtonProxy extends Proxy {

    private ButtonCRemote sink;

    /**
     * Instantiate a new proxy to servant 'sink' on channel...
     */
    ButtonProxy(ButtonCRemote sink, Channel channel) throws IOException {
	this.sink = sink;

	// register this proxy:
	if (channel != null) channel.start(this);
    }

    /**
     * Reports a fixed protocol hash; rpcPeerHashIsOK accepts only one constant peer hash and
     * rejects any other value.
     */
    public long rpcProtocolHash() { return 40213561795814737L;}
    public boolean rpcPeerHashIsOK(long peerHash) {
	if (peerHash != 7105798765873976662L)  return false;
	return true;
    }

    // Send out 'doAction().
    public void doAction() {
	Channel channel = rpcChannel();
	// Holding the channel lock keeps startMsg, the index byte and send together as one message
	// when threads share the channel.
	synchronized(channel) {
	    channel.startMsg(this);  // Startup msg...
	    // Outgoing index 0 means doAction, but incoming indices are numbered separately, and there
	    // 0 means doEnable.
	    channel.putByte((byte)0);
	    if (logStream != null) {
	        StringBuffer args = new StringBuffer();
	        args.append("doAction(");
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
		case 0: { // 'doEnable'
		    boolean enabled = channel.getBoolean();
		    channel.messageReceived();
		    if (logStream != null) {
		        logEnable(enabled);
		    }
		    sink.doEnable(enabled);
		    return;
	    }
		case 1: { // 'doSetLabel'
		    String label = channel.getString();
		    channel.messageReceived();
		    if (logStream != null) {
		        logSetLabel(label);
		    }
		    sink.doSetLabel(label);
		    return;
	    }
	}
	// Reached for any index other than 0 or 1.
	throw new IllegalArgumentException("Unknown RPC message index");
    }
    private void logEnable(boolean enabled) {
	    StringBuffer args = new StringBuffer();
	    args.append("doEnable(");
	    args.append(enabled);
	    args.append(')');
	    rpcLogCall(false, args.toString());
    }
    private void logSetLabel(String label) {
	    StringBuffer args = new StringBuffer();
	    args.append("doSetLabel(");
	    rpcAppendString(args, label);
	    args.append(')');
	    rpcLogCall(false, args.toString());
    }


}
