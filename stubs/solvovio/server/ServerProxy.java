/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * stub for any client proxy.  It announces the hash the client stub
 * accepts, accepts the client stub's own hash, hands each received call
 * to its Receiver, and marshals calls the way the generated stubs do.
 */
package solvovio.server;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

public class ServerProxy extends Proxy {

    private Receiver sink;
    private long own;
    private long peer;

    public ServerProxy(Receiver sink, Channel channel, long own, long peer)
	throws IOException {
	this.sink = sink;
	this.own = own;
	this.peer = peer;
	channel.start(this);
    }

    public long rpcProtocolHash() {
	return own;
    }

    public boolean rpcPeerHashIsOK(long peerHash) {
	return peerHash == peer;
    }

    protected void rpcReceive() {
	Channel ch = rpcChannel();
	sink.received(this, ch.getByte(), ch);
    }

    /**
     * Sends call 'index'.  Arguments: Byte, Boolean, Integer, Long,
     * String, DistObject, byte[] (length, then the bytes), int[] and
     * long[] (length, then the elements); null is sent as -1.
     */
    public void call(int index, Object[] args) {
	Channel ch = rpcChannel();
	synchronized (ch) {
	    ch.startMsg(this);
	    ch.putByte((byte)index);
	    for (int i = 0; i < args.length; i++) {
		Object a = args[i];
		if (a == null) {
		    ch.putInt(-1);
		} else if (a instanceof Byte) {
		    ch.putByte(((Byte)a).byteValue());
		} else if (a instanceof Boolean) {
		    ch.putBoolean(((Boolean)a).booleanValue());
		} else if (a instanceof Integer) {
		    ch.putInt(((Integer)a).intValue());
		} else if (a instanceof Long) {
		    ch.putLong(((Long)a).longValue());
		} else if (a instanceof String) {
		    ch.putString((String)a);
		} else if (a instanceof DistObject) {
		    ch.putObject((DistObject)a);
		} else if (a instanceof byte[]) {
		    byte[] b = (byte[])a;
		    ch.putInt(b.length);
		    ch.putBytes(b, 0, b.length);
		} else if (a instanceof int[]) {
		    int[] v = (int[])a;
		    ch.putInt(v.length);
		    for (int k = 0; k < v.length; k++)
			ch.putInt(v[k]);
		} else if (a instanceof long[]) {
		    long[] v = (long[])a;
		    ch.putInt(v.length);
		    for (int k = 0; k < v.length; k++)
			ch.putLong(v[k]);
		} else {
		    throw new IllegalArgumentException("can't send " + a);
		}
	    }
	    ch.send();
	}
	ch.flush();
    }
}
