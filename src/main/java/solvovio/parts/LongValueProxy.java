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

    public long rpcProtocolHash() { return 50980967483264850L;}
    public boolean rpcPeerHashIsOK(long hd) {
	if (hd != 9167786730107077225L)  return false;
	return true;
    }

    // Send out 'doSet(t0, serno).
    public void doSet(long t0, int serno) {
	Channel channel = rpcChannel();
	synchronized(channel) {
	    channel.startMsg(this);  // Startup msg...
	    channel.putByte((byte)0);
	    channel.putLong(t0);
	    channel.putInt(serno);
	    if (logStream != null) {
	        StringBuffer args = new StringBuffer();
	        args.append("doSet(");
	        args.append(t0);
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
		    long t0 = channel.getLong();
		    channel.messageReceived();
		    if (logStream != null) {
		        logSet(t0);
		    }
		    sink.doSet(t0);
		    return;
	    }
		case 1: { // 'doSetEditable'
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
    private void logSet(long t0) {
	    StringBuffer args = new StringBuffer();
	    args.append("doSet(");
	    args.append(t0);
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
