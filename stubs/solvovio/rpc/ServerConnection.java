/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * end of one rpc connection, over TCP or tunnelled through HTTP requests,
 * built on the client's own Connection.  It lives in solvovio.rpc because
 * Connection's constructor is package-private.
 */
package solvovio.rpc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import solvovio.debuglog.DebugLog;

public class ServerConnection extends Connection {

    /** connMgr is served on channel 0; in and out are the socket's
     * streams, after the signatures were exchanged, or null for an HTTP
     * session. */
    public ServerConnection(DistObject connMgr, InputStream in, OutputStream out) {
	super(true, connMgr, new Channel());
	debug = new DebugLog(this);
	this.in = in;
	this.out = out;
	runnerChannel = mainLoop;
    }

    /** Starts the connection manager, then (TCP) reads and writes on
     * two threads of their own. */
    public void start() {
	mainLoop.setRunning(false);
	if (in == null) {	// HTTP: the requests come through exchange
	    new Thread("ServerConnection#" + connectionId + " idle") {
		public void run() {
		    expireIdle();
		}
	    }.start();
	    return;
	}
	new Thread("ServerConnection#" + connectionId + " reader") {
	    public void run() {
		runTcp(mainLoop);
	    }
	}.start();
	new Thread("ServerConnection#" + connectionId + " writer") {
	    public void run() {
		serveTcp(mainLoop);
	    }
	}.start();
    }

    // ---- HTTP: the server's end of ClientConnection.runHttp

    private long lastRequest = System.currentTimeMillis();

    // a session without requests for a minute ends, as a TCP connection
    // ends with its stream
    private void expireIdle() {
	synchronized (this) {
	    long idle;
	    while (channelTable != null
		   && (idle = System.currentTimeMillis() - lastRequest) < 60000) {
		try {
		    wait(60000 - idle);
		} catch (InterruptedException e) {
		}
	    }
	}
	shutdown("Client gone");
    }

    /**
     * Answers one request of this session: 'flag' is the letter after
     * "$" ('i' + 1 for GET, + 2 resend, + 4 no input), 'fields' the
     * base-85 text after the sequence number (recvPos unless no input,
     * then sendPos and the data).  A request that brings nothing waits
     * up to 'wait' ms for data to send.  Returns the response: "pw2a" +
     * type (1 data, 2 resend from the ack, 4 closed), the ack unless
     * closed, then the data's length and position, and the data.
     */
    public byte[] exchange(char flag, String fields, long wait) throws IOException {
	lastRequest = System.currentTimeMillis();
	boolean noInput = ((flag - 'i') & 4) != 0;
	boolean resend = ((flag - 'i') & 2) != 0;	// the client missed something
	int at = noInput ? 0 : 5;
	boolean data = fields.length() > at;
	synchronized (readLock) {
	    if (data) {
		byte[] b = decodeData(fields, at + 5);
		int skip = protoBytesRead - decode(fields, at, 5);
		if (skip < 0) {
		    resend = true;		// data missed: ask for it again
		} else if (skip < b.length) {
		    inBuf = b;
		    inPos = skip;
		    inLimit = msgDataLen = b.length;
		    try {
			finishRead(null);
		    } catch (IOException e) {
			shutdown(e.getMessage());	// also the client closing channel 0
		    }
		}
	    }
	}
	if (noInput)
	    shutdown("Client closed");
	synchronized (this) {
	    if (!noInput) {
		setFlushMark(decode(fields, 0, 5) - bytesFlushed);
		recycleOutBufs();
		if (resend)
		    outUnacked = flushMark;	// send again what the client has not got
	    }
	    long end = System.currentTimeMillis() + wait;
	    while (!data && !resend && outPending == outUnacked && channelTable != null
		   && System.currentTimeMillis() < end) {
		waiting = true;
		try {
		    wait(Math.max(1, end - System.currentTimeMillis()));
		} catch (InterruptedException e) {
		}
	    }
	    int type = (resend ? 2 : 0) + (channelTable == null ? 4 : 0)
		+ (outPending > outUnacked ? 1 : 0);
	    ByteArrayOutputStream r = new ByteArrayOutputStream();
	    DataOutputStream d = new DataOutputStream(r);
	    d.writeInt(VERSION_CODE + type);
	    if ((type & 4) == 0)
		d.writeInt(protoBytesRead);
	    if ((type & 1) != 0) {
		d.writeInt(outPending - outUnacked);
		d.writeInt(bytesFlushed + outUnacked);
		int skip = outUnacked;
		for (int i = 0; i <= outBufIndex; i++) {
		    if (outBufLens[i] > skip)
			d.write(outBufs[i], skip, outBufLens[i] - skip);
		    skip = Math.max(0, skip - outBufLens[i]);
		}
		outUnacked = outPending;
	    }
	    lastRequest = System.currentTimeMillis();
	    return r.toByteArray();
	}
    }

    /** Whether a request of an unknown session starts one: nothing
     * received yet (data sent after the first request may come first,
     * from the client's other thread: it is asked for again). */
    public static boolean starts(char flag, String fields) {
	return ((flag - 'i') & 4) == 0 && decode(fields, 0, 5) == 0;
    }

    // digits 62-84 of the client's base 85; 0-27 are '@'-'[', 28-61 ']'-'~'
    private static final String DIGITS = "$&()*+,-:;<=>0123456789";

    /** n base-85 digits at off, most significant first. */
    static int decode(String s, int off, int n) {
	long v = 0;
	for (int i = off; i < off + n; i++) {
	    char c = s.charAt(i);
	    v = v * 85 + ((c >= '@' && c <= '[') ? c - '@'
			  : (c >= ']') ? c - 'A' : 62 + DIGITS.indexOf(c));
	}
	return (int)v;
    }

    /** The data from off: four bytes in five digits, k-1 in a last
     * group of k. */
    static byte[] decodeData(String s, int off) {
	int n = s.length() - off;
	byte[] b = new byte[n / 5 * 4 + Math.max(n % 5 - 1, 0)];
	for (int i = 0, o = 0; o < b.length; i += 5) {
	    int k = Math.min(5, n - i) - 1;	// bytes in this group
	    int v = decode(s, off + i, k + 1);
	    while (--k >= 0)
		b[o++] = (byte)(v >>> (8 * k));
	}
	return b;
    }
}
