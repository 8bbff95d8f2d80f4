/*
 * Bridges a LongValueSink servant to an RPC Channel. doSet sends a long value and an int serno
 * under index 0. rpcReceive decodes index 0 as doSet, carrying only the long, or index 1 as
 * doSetEditable, and forwards it to the sink. Logging through rpcLogCall happens only when
 * logStream is set.
 */
package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

/**
 * Proxy that sends calls over a channel and dispatches received calls to a 'LongValueSink'
 */
class LongValueProxy extends Proxy {

    private LongValueSink sink;

    /**
     * Instantiate a new proxy to servant 'sink' on channel...
     */
    LongValueProxy(LongValueSink sink, Channel channel) throws IOException {
	this.sink = sink;

	// register this proxy:
	if (channel != null) channel.start(this);
    }

    /**
     * Fixed protocol hash; rpcPeerHashIsOK accepts only one constant peer hash.
     */
    public long rpcProtocolHash() { return 50980967483264850L;}
    public boolean rpcPeerHashIsOK(long peerHash) {
	if (peerHash != 9167786730107077225L)  return false;
	return true;
    }

    // Send out 'doSet(value, serno).
    public void doSet(long value, int serno) {
	Channel channel = rpcChannel();
	// The lock keeps startMsg, the three writes and send together as one message.
	synchronized(channel) {
	    channel.startMsg(this);  // Startup msg...
	    channel.putByte((byte)0);
	    // The long is written before the int, and the peer must read them in this order.
	    channel.putLong(value);
	    channel.putInt(serno);
	    if (logStream != null) {
	        StringBuffer args = new StringBuffer();
	        args.append("doSet(");
	        args.append(value);
	        args.append(", ");
	        args.append(serno);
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
		case 0: { // 'doSet'
		    long value = channel.getLong();
		    // Unlike the outgoing doSet, the incoming one carries no serno.
		    channel.messageReceived();
		    if (logStream != null) {
		        logSet(value);
		    }
		    sink.doSet(value);
		    return;
	    }
		case 1: { // 'doSetEditable'
		    boolean editable = channel.getBoolean();
		    channel.messageReceived();
		    if (logStream != null) {
		        logSetEditable(editable);
		    }
		    sink.doSetEditable(editable);
		    return;
	    }
	}
	// Reached for any index other than 0 or 1.
	throw new IllegalArgumentException("Unknown RPC message index");
    }
    private void logSet(long value) {
	    StringBuffer args = new StringBuffer();
	    args.append("doSet(");
	    args.append(value);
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
