package solvovio.rpc;

import java.io.PrintStream;

import solvovio.pod.TCBMsgQueue;

/**
 * Base of the generated stubs.  A stub sends calls on its channel and
 * decodes the calls received on it in rpcReceive.  A bare Proxy sends
 * no protocol hash, accepts any peer and ignores what it receives.
 */
public class Proxy {

    private Channel channel;

    protected PrintStream logStream;
    protected int logArrayDepth;
    protected int logArrayLength;
    String logPrefix = "";
    private byte[] timeBuf;
    private long lastTime;

    public Proxy() {
    }

    public final Channel rpcChannel() {
	return channel;
    }

    final void bind(Channel ch) {
	channel = ch;
    }

    /** The hash of this stub's interface; 0 sends none. */
    public long rpcProtocolHash() {
	return 0;
    }

    /** Whether the peer's stub speaks the matching interface. */
    public boolean rpcPeerHashIsOK(long peerHash) {
	return true;
    }

    /** Decodes and makes one received call. */
    protected void rpcReceive() {
    }

    /**
     * Serves o as the sub-object 'name' of this stub's peer: the peer's
     * rpcConnect(name, ...) gives the object at its end.
     */
    public boolean rpcConnect(String name, DistObject o) {
	return channel.connect(name, o);
    }

    // ---- logging

    protected void rpcLogCall(boolean outgoing, String call) {
	PrintStream s = logStream;
	if (s == null)
	    return;
	synchronized (s) {
	    if (timeBuf == null)
		timeBuf = TCBMsgQueue.newTimeBuf();
	    s.print(logPrefix);
	    lastTime = TCBMsgQueue.fmtTime(System.currentTimeMillis(), s,
					   timeBuf, lastTime);
	    s.print(outgoing ? " -> " : " <- ");
	    s.println(call);
	}
    }

    protected void rpcAppendString(StringBuffer b, String s) {
	if (s == null) {
	    b.append("null");
	} else {
	    b.append('"').append(s).append('"');
	}
    }

    protected void rpcAppendByteArray(StringBuffer b, byte[] d, int off, int n) {
	int shown = Math.min(n, logArrayLength);
	b.append('[');
	for (int i = 0; i < shown; i++) {
	    if (i > 0)
		b.append(", ");
	    b.append(d[off + i]);
	}
	if (shown < n)
	    b.append(", ...");
	b.append(']');
    }

    /** Checks an array length against the rest of the received call. */
    protected int rpcCheckArrayLength(int n) {
	if (n < 0 || n > channel.inputLeft())
	    throw new IllegalArgumentException("bad array length " + n);
	return n;
    }
}
