package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

/** server proxy for TextSlide
 */
class TextSlideServerProxy extends Proxy {
    TextSlideServerProxy(TextSlideClient client, Channel channel) 
	throws IOException
    {
	this.client = client;
	if (channel != null) channel.start(this);
    }

    /** Return the RPC protocol hash for this interface */
    public long rpcProtocolHash() { 
	return 52739587993991465L; 
    }

    /** Return true if the RPC protocol hash for this interface is acceptable to the other host. */
    public boolean rpcPeerHashIsOK(long hash) { 
	// Exactly one peer hash is accepted; every other value rejects the peer.
	if (hash != 7161519575061247621L) {
	    return false;
	} {
	    return true;
	}	
    }

    public void sRevert() {
	Channel channel = rpcChannel();
	synchronized (channel) {
	    channel.startMsg(this);
	    // Outgoing index 0, with no arguments.
	    channel.putByte((byte) 0 /* sRevert */);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sRevert(");
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    protected void rpcReceive() {
	Channel channel = rpcChannel();
	// No incoming messages are defined, so every received index raises IllegalArgumentException.
	switch (channel.getByte()) {
	default: throw new IllegalArgumentException("Unknown RPC message index");
	}
    }

    private TextSlideClient client;

}
